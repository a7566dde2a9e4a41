package com.galdalio.clash.view.dialog

import android.content.Context
import android.content.DialogInterface
import android.view.Window
import android.app.Dialog

/**
 * Base of the app's dialogs: no title, transparent window background so each layout draws its
 * own card. The (context, alpha, gravity) form also sets the window's alpha and gravity.
 */
open class RxDialog : Dialog {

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

    constructor(context: Context?, alpha: Float, gravity: Int) : super(context!!) {
        initView()
        window?.let { win ->
            val lp = win.attributes
            lp.alpha = alpha
            lp.gravity = gravity
            win.attributes = lp
        }
    }

    private fun initView() {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.setBackgroundDrawableResource(android.R.color.transparent)
    }
}
