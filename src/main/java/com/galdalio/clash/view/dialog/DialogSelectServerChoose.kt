/*
 * Builds a dialog from one inflated layout, keeps references to its title and option views, and
 * gives every tappable view its own ServerChooseClickListener built with this dialog and a fixed
 * index. Every constructor runs initViews once the RxDialog superclass is built, so the lateinit
 * view fields are set before any caller can reach setTitle. The title starts empty, so the title
 * view stays hidden until setTitle receives a non-blank string.
 */
package com.galdalio.clash.view.dialog

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.galdalio.clash.R

/**
 * 描述 :  选择支付方式
 */
open class DialogSelectServerChoose : RxDialog {


    /**
     * Callback that receives the chosen option as a string; callers assign it through the lateinit
     * field below, and reading that field before assignment throws
     * UninitializedPropertyAccessException.
     */
    interface OnPayTypeCheckedListener {
        fun onPayTypeChecked(payType: String)
    }

    lateinit var titleView: TextView
    lateinit var rb_wxpay:View// 微信支付
    lateinit var rb_alipay:View // 支付宝支付
    lateinit var rb_typay: View
    lateinit var rb_alipay_app: View // 支付宝App支付
    lateinit var rg_pay_type:LinearLayout
    private var title = ""

    lateinit var onPayTypeCheckedListener: OnPayTypeCheckedListener

    /**
     * This constructor and the next three force the context with !!, so a null context throws
     * NullPointerException before initViews runs.
     */
    constructor(context: Context?, themeResId: Int) : super(context!!, themeResId) {
        initViews()
    }

    constructor(
        context: Context?,
        cancelable: Boolean,
        cancelListener: DialogInterface.OnCancelListener?
    ) : super(context!!, cancelable, cancelListener) {
        initViews()
    }

    constructor(context: Context?) : super(context!!) {
        initViews()
    }

    constructor(context: Activity?) : super(context!!) {
        initViews()
    }

    /**
     * Unlike the other constructors, this one passes the nullable context on unchanged, so
     * RxDialog decides what happens on null.
     */
    constructor(context: Context?, alpha: Float, gravity: Int) : super(context, alpha, gravity) {
        initViews()
    }

    fun initViews() {
        val contentView = LayoutInflater.from(context).inflate(
            R.layout.dialog_select_server_choose,
            null
        )
        titleView = contentView.findViewById(R.id.tv_title)
        rg_pay_type = contentView.findViewById(R.id.rg_pay_type)
        rb_alipay = contentView.findViewById(R.id.rb_alipay)
        rb_typay = contentView.findViewById(R.id.rb_typay)
        rb_alipay_app = contentView.findViewById(R.id.rb_alipay_app)
        rb_wxpay = contentView.findViewById(R.id.rb_wxpay)
        // When called from a constructor, title still holds its empty initial value, so the title
        // view starts out hidden.
        if (title.isBlank()) {
            titleView.visibility = View.GONE
        }
        setContentView(contentView)


        // Indices 0 to 3 go to the four option rows and 4 to 7 go to the three images and the link
        // row below. What each index selects is decided inside ServerChooseClickListener.
        rb_alipay_app.setOnClickListener(ServerChooseClickListener(this, 0))
        rb_alipay.setOnClickListener(ServerChooseClickListener(this, 1))
        rb_wxpay.setOnClickListener(ServerChooseClickListener(this, 2))
        rb_typay.setOnClickListener(ServerChooseClickListener(this, 3))

        contentView.findViewById<ImageView>(R.id.iv_bilai_zfb).setOnClickListener(ServerChooseClickListener(this,4))
        contentView.findViewById<ImageView>(R.id.iv_bilai_wx).setOnClickListener(ServerChooseClickListener(this,5))
        contentView.findViewById<ImageView>(R.id.iv_bilai_jd).setOnClickListener(ServerChooseClickListener(this,6))
        contentView.findViewById<LinearLayout>(R.id.ll_bilai_url).setOnClickListener(ServerChooseClickListener(this,7))

    }

    /**
     * Needs initViews to have run, because titleView is lateinit. A blank string such as "  "
     * hides the title and leaves its old text in place, while "Pick one" makes it visible and
     * shows that text.
     */
    fun setTitle(titleStr: String) {
        title = titleStr
        if (titleStr.isBlank()) {
            titleView.visibility = View.GONE
        } else {
            titleView.visibility = View.VISIBLE
            titleView.text = title
        }
    }

}
