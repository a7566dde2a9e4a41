package com.galdalio.clash.view.dialog

import android.content.Context
import android.widget.TextView
import com.galdalio.clash.R

/** A spinner with a line of text under it; the text is set with setLoadingText or setMessage. */
class RxDialogShapeLoading(context: Context) : RxDialog(context) {
    private val loadingText: TextView

    init {
        setContentView(R.layout.dialog_shape_loading)
        loadingText = findViewById(R.id.tv_loading)
    }

    fun setLoadingText(text: CharSequence?) {
        loadingText.text = text
    }

    fun setMessage(message: String) = setLoadingText(message)
}
