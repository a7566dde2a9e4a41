/*
 * Shows a non-cancelable agreement dialog whose body text holds two tappable ranges, each opening
 * AgreementAndPrivacyActivity with a different extra. Every constructor passes its arguments to
 * RxDialog and then runs initView, which inflates the layout, wires the two buttons and builds the
 * spanned text. The agree and cancel buttons only forward to the OnTryButtonListener. The host
 * must therefore call setOnTryButtonListener before either button can be tapped, or the lateinit
 * field throws UninitializedPropertyAccessException.
 */
package com.galdalio.clash.view.dialog

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.BackgroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import com.galdalio.clash.R
import com.galdalio.clash.act.AgreementAndPrivacyActivity
import com.galdalio.clash.act.MyClickableSpan

open class DialogAgreementPrivacyChoose : RxDialog {
    lateinit var titleView: TextView
        private set
    lateinit var but_agree: TextView
        private set
    lateinit var but_cancel: TextView
        private set
    lateinit var dialog_agreement_info: TextView
        private set
    lateinit var onDomainListItemListener: OnListItemListener
    lateinit var onTryListener: OnTryButtonListener

    private fun changeSubUrl(originalUrl: String, newUrl: String): String {
        val regex = "https://[^/]+/".toRegex()
        return originalUrl.replace(regex, "$newUrl/")
    }

    interface OnTryButtonListener {
        fun agree()
        fun cancel()
    }

    interface OnListItemListener {
        fun listItemClick()
    }

    constructor(context: Context, themeResId: Int) : super(context, themeResId) {
        initView()
    }

    constructor(
        context: Context,
        cancelable: Boolean,
        cancelListener: DialogInterface.OnCancelListener?
    ) : super(
        context,
        cancelable,
        cancelListener
    ) {
        initView()
    }

    constructor(context: Context) : super(context) {
        initView()
    }

    constructor(context: Activity) : super(context) {
        initView()
    }

    constructor(context: Context, alpha: Float, gravity: Int) : super(context, alpha, gravity) {
        initView()
    }

    fun setOnTryButtonListener(listener: OnTryButtonListener) {
        onTryListener = listener
    }

    fun setOnListItemListener(listener: OnListItemListener) {
        onDomainListItemListener = listener
    }

    /**
     * 初始化view
     */
    private fun initView() {
        val view: View =
            LayoutInflater.from(context).inflate(R.layout.dialog_agreement_privacy_choose, null)
        titleView = view.findViewById(R.id.tv_title)
        but_agree = view.findViewById(R.id.but_agree)
        but_cancel = view.findViewById(R.id.but_cancel)
        dialog_agreement_info = view.findViewById(R.id.dialog_agreement_info)

        initUserAgreementView(context, dialog_agreement_info)

        but_agree.setOnClickListener(View.OnClickListener {
            onTryListener.agree()
        })
        but_cancel.setOnClickListener(View.OnClickListener {
            onTryListener.cancel()
        })
        setContentView(view)
        // With cancelable off, the back key and touches outside the dialog don't close it.
        setCancelable(false)
        // Sets full screen width with height wrapped to the content; the ?. skips this when the
        // dialog has no window.
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
    }

    private fun initUserAgreementView(activity: Context, textView: TextView) {

        val str = activity.resources.getString(R.string.AgreeAgreement2)

        //setSpan : 对指定区间的文字进行编辑,修改颜色 大小 是否可点击等
        val userAgreeStart: Int = 9
        val userAgreeEnd: Int = 15

        val privacyAgreeStart: Int = 16
        val privacyAgreeEnd: Int = 22


        val ssb = SpannableStringBuilder(str)
        //用户协议可点击内容
        ssb.setSpan(object : MyClickableSpan() {
            override fun onClick(widget: View) {
                val colorSpan = BackgroundColorSpan(Color.parseColor("#4072FE"));
                ssb.setSpan(colorSpan, userAgreeStart, userAgreeEnd,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                textView.text = ssb
                val intent = Intent(activity, AgreementAndPrivacyActivity::class.java)
                intent.putExtra("agreement","privacy_agreement")
                activity.startActivity(intent)
            }
        }, userAgreeStart, userAgreeEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        //隐私协议可点击内容
        ssb.setSpan(object : MyClickableSpan() {
            override fun onClick(widget: View) {
                val colorSpan = BackgroundColorSpan(Color.parseColor("#4072FE"));
                ssb.setSpan(colorSpan, privacyAgreeStart, privacyAgreeEnd,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                textView.text = ssb
                val intent = Intent(activity, AgreementAndPrivacyActivity::class.java)
                intent.putExtra("agreement","user_agreement")
                activity.startActivity(intent)
            }
        }, privacyAgreeStart, privacyAgreeEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)


        //把内容添加到tv上显示
        textView.text = ssb
        // Without LinkMovementMethod the TextView doesn't pass taps on to the clickable spans.
        textView.movementMethod = LinkMovementMethod.getInstance()
    }
}
