package callback

import android.webkit.WebView
import com.alipay.sdk.app.H5PayCallback
import com.alipay.sdk.util.H5PayResultModel
import com.galdalio.clash.R
import com.galdalio.clash.webview.BZYWebViewActivity

/**
 * Result of the Alipay H5 pay interception in BZYWebViewActivity (index 17). A paid result
 * ("9000") closes the page with ALI_PAY_SUCCESS; otherwise the return page the SDK hands back is
 * loaded.
 */
class PayCallback(private val activity: BZYWebViewActivity, index: Int) : H5PayCallback {

    override fun onPayResult(result: H5PayResultModel) {
        val returnUrl = result.returnUrl
        // The SDK calls back on its own thread.
        activity.runOnUiThread {
            if (result.resultCode == "9000") {
                activity.isPayed = true
                activity.setResult(BZYWebViewActivity.ALI_PAY_SUCCESS)
                activity.finish()
            } else if (!returnUrl.isNullOrEmpty()) {
                activity.findViewById<WebView>(R.id.webView).loadUrl(returnUrl)
            }
        }
    }
}
