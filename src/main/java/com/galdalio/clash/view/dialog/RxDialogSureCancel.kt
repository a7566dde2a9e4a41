/*
 * Confirmation dialog on RxDialog: the constructor inflates the layout and finds the message and
 * both buttons, and the setters fill the text and attach handlers. Neither button closes the
 * dialog by itself; a handler that should close it must call dismiss.
 */
package com.galdalio.clash.view.dialog

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.galdalio.clash.R

/** A message with Cancel and OK; each button does what its listener says (nothing by default). */
class RxDialogSureCancel(context: Context?) : RxDialog(context!!) {
    private val contentView: TextView
    private val sureView: TextView
    private val cancelView: TextView

    init {
        setContentView(R.layout.dialog_sure_cancel)
        contentView = findViewById(R.id.tv_content)
        sureView = findViewById(R.id.tv_sure)
        cancelView = findViewById(R.id.tv_cancel)
        // Set after setContentView so the window spans the screen's width and fits its content's
        // height.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    fun setContent(content: String?) {
        contentView.text = content
    }

    /**
     * A null listener removes the handler, leaving the button doing nothing on a press.
     */
    fun setSureListener(listener: View.OnClickListener?) {
        sureView.setOnClickListener(listener)
    }

    fun setCancelListener(listener: View.OnClickListener?) {
        cancelView.setOnClickListener(listener)
    }
}
