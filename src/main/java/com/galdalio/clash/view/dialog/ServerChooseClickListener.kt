package com.galdalio.clash.view.dialog

import android.view.View
import com.galdalio.clash.conf.PayType

/**
 * A channel row of DialogSelectServerChoose (index 0..7: alipay app, alipay, wxpay, typay, bilai
 * alipay, bilai wx, bilai jd, bilai url): hands its PayType code to the dialog's listener.
 */
class ServerChooseClickListener(private val dialog: DialogSelectServerChoose, private val index: Int) :
    View.OnClickListener {

    override fun onClick(v: View?) {
        val payType = when (index) {
            0 -> PayType.PAY_TYPE_ALI
            1 -> PayType.PAY_TYPE_ALI_POINT
            2 -> PayType.PAY_TYPE_WX
            3 -> PayType.PAY_TYPE_Stripe
            4 -> PayType.PAY_TYPE_BiLai_ZFB
            5 -> PayType.PAY_TYPE_BiLai_WX
            6 -> PayType.PAY_TYPE_BiLai_JD
            else -> PayType.PAY_TYPE_BiLai_WEB
        }
        dialog.dismiss()
        dialog.onPayTypeCheckedListener.onPayTypeChecked(payType)
    }
}
