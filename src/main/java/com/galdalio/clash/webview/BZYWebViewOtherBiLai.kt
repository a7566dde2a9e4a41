/*
 * Shows a payment page in a WebView for the URL in the launching Intent, after copying an account
 * name to the clipboard and describing it in the tip card. A stored username that contains @ is
 * copied unchanged, and any other gets a fixed suffix. Navigation hands one custom app scheme to
 * an external app and offers http(s) URLs to the Alipay SDK interceptor. The WebView loads only
 * the URLs the interceptor declines, and all other schemes are dropped.
 */
package com.galdalio.clash.webview

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import com.alipay.sdk.app.PayTask
import com.orhanobut.logger.Logger
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import pay.PayCallback
import util.PrefUtils

class BZYWebViewOtherBiLai: AppCompatActivity() {
    lateinit var webView: WebView
    lateinit var tv_username_tip: TextView
    lateinit var card_tip: CardView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.bzy_wvother_at_layout)
        webView = findViewById(R.id.webView)
        tv_username_tip = findViewById(R.id.tv_username_tip)
        card_tip = findViewById(R.id.card_tip)

        val payUrl = intent.getStringExtra("payUrl")
        val isShowTip = intent.getBooleanExtra("needShowTip", true)
        if (!isShowTip) {
            card_tip.visibility = View.GONE
        }

        // When no username is stored, neither branch runs, so the tip keeps its layout text.
        var username = MMKV.defaultMMKV().decodeString("remember_username")
        if (username != null) {
            // An @ marks a name that is already an address, so only names without one receive the
            // suffix.
            if (username.contains("@")) {
                //不改动原始用户名
                username = MMKV.defaultMMKV().decodeString("remember_username")
                tv_username_tip.text =
                    "说明：已将您的账号 $username 复制到剪切板，请粘贴到下面邮箱或者姓名输入框中。有充值问题请联系客服。"
            } else {
                username = PrefUtils.concat((MMKV.defaultMMKV().decodeString("remember_username")), "@account.example")
                tv_username_tip.text =
                    "说明：已将您的虚拟账号 $username 复制到剪切板，请粘贴到下面邮箱或者姓名输入框中。有充值问题请联系客服。"
            }
        }

        val clipboard = this.getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        // This copies whichever value the branches above produced, the same one shown in the tip.
        clipboard.setPrimaryClip(ClipData.newPlainText("name", username))


        Log.e("data", "跳转地址：" + payUrl)
        Logger.d("跳转支付页面：$payUrl")
        WebView.setWebContentsDebuggingEnabled(0 != applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) // chrome://inspect/#devices远程调试
        val mWebSetting = webView.settings
        // 是否启用支持JavaScript // 默认false
        mWebSetting.javaScriptEnabled = true
        // 是否启用支持DOM Storage API
        mWebSetting.domStorageEnabled = true
        // 读取应用程序缓存的路径（结果未使用）
        applicationContext.cacheDir.absolutePath
        mWebSetting.allowFileAccess = false
        mWebSetting.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

        webView.setWebViewClient(object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // URLs with this scheme are opened by whatever app handles them and are never
                // loaded in the WebView.
                if (url.startsWith("openapp.jdmobile://")) {
                    // If no app can take the Intent, the exception is swallowed and the page
                    // simply stays where it is.
                    try {
                        startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        )
                    } catch (e: Exception) {
                    }
                    return true
                } else if (url.startsWith("http") || url.startsWith("https")) {
                    // A true result means the Alipay SDK took the URL over; on false the WebView
                    // loads the page itself.
                    if (!PayTask(this@BZYWebViewOtherBiLai).payInterceptorWithUrl(
                            url, true,
                            PayCallback(this@BZYWebViewOtherBiLai, 19)
                        )
                    ) {
                        view.loadUrl(url);
                    }
                } else {
                    return true;
                }
                // Returning true on every path keeps the WebView from navigating by itself; each
                // load is the explicit loadUrl call.
                return true
            }

        })
        webView.loadUrl(payUrl!!)

    }
}
