package paystatus

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.PayRsp
import com.galdalio.clash.webview.BZYWebViewActivity
import com.galdalio.clash.webview.BZYWebViewVM

/**
 * The WeChat pay-status poll of BZYWebViewActivity: a paid order ("1000") closes the page with
 * WX_PAY_SUCCESS; otherwise the order is asked again while wxPayCheckStatusCount lasts.
 */
class PayStatusObserver(private val activity: BZYWebViewActivity) : Observer<HttpStatus> {

    override fun onChanged(value: HttpStatus) {
        if (value.reqType != HttpReqType.APP_WX_PAY_STATUS || value is HttpStatus.Loading) return
        if (value is HttpStatus.Success && (value.rsp as? PayRsp)?.code == "1000") {
            activity.setResult(BZYWebViewActivity.WX_PAY_SUCCESS)
            activity.finish()
            return
        }
        if (--activity.wxPayCheckStatusCount > 0 && !activity.isFinishing) {
            val outTradeNo = activity.intent.getStringExtra("wx_pay_outTradeNo") ?: return
            ViewModelProvider(activity).get(BZYWebViewVM::class.java).wxCheckPayStatus(outTradeNo)
        }
    }
}
