/*
 * Shows a web page whose address comes from the launching Intent in a WebView, with a title bar
 * whose back button walks the page history before closing the activity. setWebView configures the
 * view and attaches wb, which hands some app schemes to external apps, blocks other non-http
 * schemes and drives the progress bar through page start and finish. When a main-frame request
 * fails, wb calls switchBaseUrl, which picks a different host from the stored router_host set and
 * loads a recharge URL built from stored user values; isReloaded keeps that fallback from running
 * twice.
 */
package com.pelvarel.vpn.webview

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.constraintlayout.widget.ConstraintLayout

import com.pelvarel.vpn.R
import com.galdalio.clash.base.BaseActivity
import com.pelvarel.vpn.common.log.Log
import com.galdalio.clash.net.http.NetService
import com.galdalio.clash.util.Utils
import com.galdalio.clash.view.RxToast
import com.tencent.mmkv.MMKV

class BZYWebViewNormal : BaseActivity() {

    private lateinit var webView: WebView
    private lateinit var wv_pb: ProgressBar
    private lateinit var url: String
    /**
     * Set at the start of the first fallback attempt and never cleared, so at most one main-frame
     * error per activity instance switches hosts, even when no other host was found.
     */
    var isReloaded = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.web_normal_layout)
        initView()
    }

    private fun initView() {
        val title = findViewById<ConstraintLayout>(R.id.clTitle)

        Utils.setLayoutMargins(title, 0, Utils.getStatusBarHeight(this), 0, 0)
        // The launching Intent must carry a string extra named url; without it the !! throws and
        // onCreate fails.
        url = intent.getStringExtra("url")!!
        webView = findViewById(R.id.webView)
        wv_pb = findViewById(R.id.wv_pb)
        findViewById<View>(R.id.iv_webview_back).setOnClickListener {
            Log.d("canGoBack==>" + webView.canGoBack())
            if (webView.canGoBack()) {
                webView.goBack()
            } else {
                finish()
            }

        }
        setWebView()
    }

    private fun setWebView() {
        // Remote debugging of web contents is turned on only when the app is built debuggable.
        WebView.setWebContentsDebuggingEnabled(0 != applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE)
        val settings = webView.settings //获取到设置对象
        settings.javaScriptEnabled = true //设置支持js
        settings.domStorageEnabled = true //设置支持DomStorage
        settings.allowFileAccess = false //设置不支持文件访问
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        // wb is attached before loadUrl so the first page's start, finish and error callbacks
        // already reach it.
        webView.webViewClient = wb
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                wv_pb.progress = newProgress
            }
        }
        Log.d("webView 加载url:$url")
        webView.loadUrl(url)
    }

    val wb: WebViewClient = object : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            if (url!!.startsWith("weixin://")) {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (e: Exception) {
                    // Only this branch tells the user when no app can take the Intent; the alipay
                    // and jdmobile branches fail silently.
                    RxToast.showToast("该手机没有安装微信")
                }
                return true
            } else if (url.startsWith("alipays://") || url.startsWith("alipay")) {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (e: Exception) {
                }
                return true
            } else if (url.startsWith("openapp.jdmobile://")) {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (e: Exception) {
                }
                return true
            } else if (url.startsWith("http") || url.startsWith("https")) {
                if (url.contains("wx.tenpay.com")) {
                    val extraHeaders: MutableMap<String, String> = HashMap()
                    extraHeaders["Referer"] = "http://www.baidu.com"
                    // The page is loaded by hand with a fixed Referer header, and true is returned
                    // so the WebView does not also load it without the header.
                    view!!.loadUrl(url, extraHeaders)
                    return true
                }
                return false
            }
            return true
        }

        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?,
        ) {
            super.onReceivedError(view, request, error)
            Log.d("onReceivedError")
            // Failures of sub-resources such as images are ignored; only a failed main page
            // triggers the host switch.
            if (request?.isForMainFrame == true && !isReloaded) {
                switchBaseUrl()
            }
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            Log.d("onPageStarted")
            wv_pb.visibility = View.VISIBLE
        }

        override fun onPageFinished(view: WebView, url: String?) {
            Log.d("onPageFinished")
            wv_pb.visibility = View.GONE
        }
    }
     private fun switchBaseUrl() {
        isReloaded = true
        val mmkv = MMKV.defaultMMKV()
        val currentHost: String = NetService.currentUrl
        // An absent key decodes to the empty default set, so the method then does nothing.
        val routerHosts: Set<String>? = mmkv.decodeStringSet("router_host", mutableSetOf<String>())
        if (routerHosts != null) {
            if (routerHosts.isNotEmpty()) {
                Log.d(
                    "routerHost==>" + routerHosts + ", currentHost==>" + currentHost + "}"
                )
                var otherHost = ""
                // Each entry different from NetService.currentUrl overwrites otherHost, so the
                // last such entry in iteration order wins; with hosts {A, B} and current A, B is
                // chosen. If every entry equals the current host, otherHost stays blank and no
                // reload happens.
                for (s in routerHosts) {

                    if (!s.equals(currentHost)) {
                        Log.d("go new url r==>$s")
                        otherHost = s
                    }
                }
                if (!otherHost.isBlank()) {
                    Log.d("go reload")
                    val rememberUserName = mmkv.decodeString("remember_username", "")
                    val userId = mmkv.decodeString("user_id", "")
                    val token = mmkv.decodeString("ph_token", "")
                    // Missing stored values decode to empty strings, so the query keeps its keys
                    // with nothing after them.
                    val url =
                        otherHost + "/78zccgy0nsgknh9n4/recharge?a=" + rememberUserName + "&b=" + userId + "&c=" + token + "&d=" + "2"
                    webView.loadUrl(url)
                }
            }
        }
    }
}
