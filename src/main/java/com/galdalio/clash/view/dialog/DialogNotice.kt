/*
 * Shows a title and message in an RxDialog whose read button forwards to the listener set by
 * setOnReadClickListener. Pressing read does not close the dialog; the listener must dismiss it if
 * needed.
 */
package com.galdalio.clash.view.dialog

import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView
import com.galdalio.clash.R

/**
 * Notice dialog of the old version: a title, a message and a "read" button that calls
 * OnReadClickListener.
 */
class DialogNotice(context: Context, title: String, message: String) : RxDialog(context) {

    interface OnReadClickListener {
        fun onReadClick()
    }

    /**
     * Null until set, so a press of read before then does nothing.
     */
    private var onReadClickListener: OnReadClickListener? = null

    fun setOnReadClickListener(listener: OnReadClickListener) {
        onReadClickListener = listener
    }

    init {
        // Inflated without a parent, so the root view's own layout_ attributes are not applied.
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_notice, null)
        view.findViewById<TextView>(R.id.tv_title).text = title
        view.findViewById<TextView>(R.id.tv_notice_message).text = message
        view.findViewById<TextView>(R.id.tv_notice_read).setOnClickListener { onReadClickListener?.onReadClick() }
        setContentView(view)
    }
}
