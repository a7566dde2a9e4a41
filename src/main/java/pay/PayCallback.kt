package pay

import android.app.Activity
import android.webkit.WebView
import com.alipay.sdk.app.H5PayCallback
import com.alipay.sdk.util.H5PayResultModel
import com.galdalio.clash.R

/**
 * Result of the Alipay H5 pay interception in the pay web views (index 18 = BZYWebViewOther,
 * 19 = BZYWebViewOtherBiLai; both show R.layout.bzy_wvother_at_layout). A paid result ("9000")
 * closes the page with RESULT_OK; otherwise the return page the SDK hands back is loaded.
 */
class PayCallback(private val activity: Activity, index: Int) : H5PayCallback {

    override fun onPayResult(result: H5PayResultModel) {
        val returnUrl = result.returnUrl
        // The SDK calls back on its own thread.
        activity.runOnUiThread {
            if (result.resultCode == "9000") {
                activity.setResult(Activity.RESULT_OK)
                activity.finish()
            } else if (!returnUrl.isNullOrEmpty()) {
                activity.findViewById<WebView>(R.id.webView).loadUrl(returnUrl)
            }
        }
    }
}
