package com.galdalio.clash.view.dialog

import android.app.Dialog
import android.content.Context
import android.widget.TextView

import com.galdalio.clash.R

/**
 * Asks whether the account is to be bound to a phone number or to an e-mail address; the choice
 * goes to [OnBandClickListener.onBandClick]. Cancel only closes the dialog.
 */
class DialogBandChoose(context: Context) : Dialog(context) {

    interface OnBandClickListener {
        fun onBandClick(isPhone: Boolean)
    }

    private var onBandClickListener: OnBandClickListener? = null

    init {
        setContentView(R.layout.dialog_band_choose)
        window?.setBackgroundDrawableResource(R.color.colorTransparent)
        findViewById<TextView>(R.id.tv_band_phone).setOnClickListener { onBandClickListener?.onBandClick(true) }
        findViewById<TextView>(R.id.tv_band_email).setOnClickListener { onBandClickListener?.onBandClick(false) }
        findViewById<TextView>(R.id.tv_band_cancel).setOnClickListener { dismiss() }
    }

    fun setOnBandClickListener(listener: OnBandClickListener) {
        onBandClickListener = listener
    }
}
