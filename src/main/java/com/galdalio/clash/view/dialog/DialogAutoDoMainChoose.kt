/*
 * Builds a full-width, non-cancelable dialog from the dialog_domain_choose layout, holding a
 * title, a domain list and two buttons whose clicks are passed to an OnTryButtonListener. Every
 * constructor hands its arguments to RxDialog and then calls initView, so the views exist as soon
 * as the object is built. setOnTryButtonListener must be called before either button is tapped,
 * because the click handlers read that lateinit listener.
 */
package com.galdalio.clash.view.dialog

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galdalio.clash.R

class DialogAutoDoMainChoose : RxDialog {
    lateinit var titleView: TextView
        private set

    lateinit var but_try: TextView
        private set

    lateinit var but_cancel: TextView
        private set

    lateinit var domainRecyclerView: RecyclerView
        private set

    lateinit var  onDomainListItemListener: OnListItemListener


    /**
     * A LinkedHashSet returns its strings in the order they were added when iterated.
     */
    var domainFinishSet: Set<String> = LinkedHashSet()

    constructor(context: Context) : super(context) {
        initView()
    }

    constructor(context: Activity) : super(context) {
        initView()
    }

    constructor(context: Context, alpha: Float, gravity: Int) : super(context, alpha, gravity) {
        initView()
    }

     constructor(context: Context, themeResId: Int) : super(context, themeResId) {
        initView()
    }

    constructor(
        context: Context,
        cancelable: Boolean,
        cancelListener: DialogInterface.OnCancelListener?
    ) : super(context, cancelable, cancelListener) {
        initView()
    }

    lateinit var onTryListener: OnTryButtonListener


    private fun initView() {
        val mLayoutInflater = LayoutInflater.from(context)
        val view: View = mLayoutInflater.inflate(R.layout.dialog_domain_choose, null)!!
        titleView = view.findViewById(R.id.tv_title)
        but_try = view.findViewById(R.id.but_try)
        but_cancel = view.findViewById(R.id.but_cancel)
        domainRecyclerView= view.findViewById(R.id.domian_list)

        // The listener is read when the click happens, not here. It may therefore be set after
        // construction, but it must be set before the first click.
        but_try.setOnClickListener { onTryListener.tryButton() }
        but_cancel.setOnClickListener { onTryListener.cancel() }

        setContentView(view)
        // The back key and touches outside the dialog do not close it, so it closes only when code
        // dismisses it.
        setCancelable(false) //false手动取消
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    interface OnTryButtonListener {
        fun tryButton()
        fun cancel()
    }

    fun setOnTryButtonListener(listener: OnTryButtonListener) {
        onTryListener = listener
    }

    interface OnListItemListener {
        fun listItemClick()
    }
    private fun changeSubUrl(originalUrl: String, newUrl: String): String {
        // 正则表达式匹配 https:// 开头，直到遇到 / 的部分
        val pattern = Regex("https://[^/]+/")

        // 使用替换进行操作
        return originalUrl.replace(pattern, "$newUrl/")
    }


}
