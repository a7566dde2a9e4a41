/*
 * Builds a full-width, non-cancelable confirm dialog from the dialog_app_restart_choose layout,
 * with a title and two buttons whose clicks go to an OnTryButtonListener. Every constructor hands
 * its arguments to RxDialog and then calls initView. setOnTryButtonListener must be called before
 * either button is tapped, because the handlers read the lateinit listener at click time.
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

class DialogSureRestartChoose : RxDialog {
    lateinit var titleView: TextView
        private set

    lateinit var but_try: TextView
        private set

    lateinit var but_cancel: TextView
        private set

    lateinit var domainRecyclerView: RecyclerView
        private set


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

    constructor(context: Context) : super(context) {
        initView()
    }

    constructor(context: Activity) : super(context) {
        initView()
    }

    interface OnTryButtonListener {
        fun tryButton()
        fun cancel()
    }

    constructor(context: Context, alpha: Float, gravity: Int) : super(context, alpha, gravity) {
        initView()
    }

    lateinit var onTryListener: OnTryButtonListener

    fun setOnTryButtonListener(listener: OnTryButtonListener) {
        onTryListener = listener
    }

    /**
     * The view is inflated without a parent, so the root's layout size is not applied. Instead the
     * window is sized to full width and content height after the view is set.
     */
    private fun initView() {
        val mLayoutInflater = LayoutInflater.from(context)
        val view: View = mLayoutInflater.inflate(R.layout.dialog_app_restart_choose, null)!!
        titleView = view.findViewById<TextView>(R.id.tv_title)
        but_try = view.findViewById<TextView>(R.id.but_try)
        but_cancel = view.findViewById<TextView>(R.id.but_cancel)

        // Both handlers look the listener up only when clicked, so setting it after construction
        // is enough.
        but_try.setOnClickListener { onTryListener.tryButton() }
        but_cancel.setOnClickListener { onTryListener.cancel() }
        setContentView(view)
        // With cancel turned off, the back key and outside taps leave the dialog open, so it
        // closes only when code dismisses it.
        setCancelable(false) //false手动取消
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    }


}
