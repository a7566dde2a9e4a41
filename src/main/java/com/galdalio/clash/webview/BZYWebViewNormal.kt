/*
 * Shows a web page in portrait with a progress bar, loading the URL passed in the "url" intent
 * extra. The client in wb sends a few app schemes to external apps, drops other non-http links,
 * and adds a Referer header for one payment host. If the main frame fails to load, or any SSL
 * error occurs, it retries once by building a recharge URL on another stored router host with the
 * user's stored name, id and token. isReloaded is shared by both paths, so only one retry happens
 * per activity.
 */
package com.galdalio.clash.webview

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import com.pelvarel.vpn.common.log.Log
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.net.http.NetService
import com.galdalio.clash.util.StatusBarUtils
import com.galdalio.clash.view.RxToast
import java.util.HashMap
import java.util.HashSet

class BZYWebViewNormal : AppCompatActivity() {
    companion object{
        const val DEFAULT_VALUE =0
    }

    lateinit var webView: WebView
    lateinit var wv_pb: ProgressBar
    lateinit var url: String

    var isReloaded = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        StatusBarUtils.with(this).init()
        setContentView(R.layout.web_normal_layout)
        // The !! makes the activity crash at start if the launcher omits the "url" extra.
        url = intent.getStringExtra("url")!!
        webView = findViewById(R.id.webView)
        wv_pb = findViewById(R.id.wv_pb)
        findViewById<View>(R.id.iv_webview_back).setOnClickListener {
            finish()
        }
        // Debugging is enabled for debuggable builds only, since infix and is applied before !=.
        WebView.setWebContentsDebuggingEnabled(0 != applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE)
        val webSetting: WebSettings = webView.settings
        //开启DOM/ localStorage
        webSetting.javaScriptEnabled = true
        webSetting.domStorageEnabled = true
        webSetting.allowFileAccess = true // 允许访问文件
        webSetting.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

        //设置Web视图
        webView.webViewClient = wb
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // newProgress runs from 0 to 100 and drives the bar; onPageStarted shows it and
                // onPageFinished hides it.
                wv_pb.progress = newProgress
            }
        }
        Log.d("webView 加载url:$url")
        webView.loadUrl(url)

    }

    val wb = object: WebViewClient() {


        // Returning true keeps the WebView from loading the URL itself; false lets it load
        // normally. The checks run in order, so an app scheme is handled before the generic
        // non-http rule.
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            val intent: Intent
            if (url!!.startsWith("weixin://")) {
                try {
                    intent = Intent("android.intent.action.VIEW", Uri.parse(url))
                    startActivity(intent)
                }catch (e:Exception){
                    // startActivity throws when no app handles the scheme; only this branch tells
                    // the user, and the other two ignore the failure silently.
                    RxToast.showToast("该手机没有安装微信")
                }
                return true
            }else if(url.startsWith("alipays://")||url.startsWith("alipay")){
                try{
                    intent = Intent("android.intent.action.VIEW", Uri.parse(url))
                    startActivity(intent)
                }catch (e:Exception){}
                return true
            }else if(url.startsWith("openapp.jdmobile://")){
                try{
                    intent = Intent("android.intent.action.VIEW", Uri.parse(url))
                    startActivity(intent)
                }catch (e:Exception){}
                return true
            }else if (!url.startsWith("http")&&!url.startsWith("https")) {//不是http 或https 协议开头
                return true
            }
            // The page is reloaded with a fixed Referer header, and true is returned so that the
            // original navigation is not also loaded.
            if (url.contains("wx.tenpay.com")) {
                val extraHeaders: MutableMap<String, String> = HashMap(1)
                extraHeaders["Referer"] = "http://www.baidu.com"
                view!!.loadUrl(url, extraHeaders)
                return true
            }
            return false
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            Log.d("onPageStarted")
            wv_pb.visibility = View.VISIBLE
        }

        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?,
        ) {
            super.onReceivedError(view, request, error)
            Log.d("onReceivedError")
            // Subresource failures are ignored; only a failed main-frame load triggers the single
            // retry.
            if (!isReloaded && request?.isForMainFrame == true) {
                isReloaded = true
                val mmkv = MMKV.defaultMMKV()
                val old = NetService.getCurrentUrl()
                val routerHosts = mmkv.decodeStringSet("router_host", HashSet<String>())
                if (!routerHosts.isNullOrEmpty()) {
                    var newHost = ""
                    // Keeps the last host, in the set's iteration order, that differs from the
                    // current one; e.g. {A, B, C} with B current gives C if iterated A, B, C. If
                    // every entry equals the current host, newHost stays blank and nothing
                    // reloads.
                    routerHosts.forEach {
                        if (it != old) {
                            Log.d("go new url r==>$it")
                            newHost = it
                        }
                    }
                    if (!newHost.isBlank()) {
                        Log.d("go reload")
                        val name = mmkv.decodeString("remember_username", "")
                        val userId = mmkv.decodeString("user_id", "")
                        val token = mmkv.decodeString("ph_token", "")
                        // Query parameters a, b and c carry the stored username, user id and
                        // token, and d is fixed at 2.
                        val url = "$newHost/78zccgy0nsg" +
                                "knh9n4/recharge?a=$name&b=$userId&c=$token&d=2"
                        webView.loadUrl(url)
                    }
                }
            }
        }

        override fun onPageFinished(view: WebView, url: String?) {
            Log.d("onPageFinished")
            wv_pb.visibility = View.GONE
        }

        override fun onReceivedSslError(
            view: WebView,
            handler: SslErrorHandler,
            error: SslError,
        ) {
            Log.e("===:ssl error:${error.url}")
            // Cancelling first refuses the bad certificate; the fallback below then loads a
            // different host instead.
            handler.cancel() // 证书无效时不继续加载

            // Unlike onReceivedError, there is no main-frame check here, so an SSL error on any
            // resource uses up the one retry.
            if (!isReloaded) {
                isReloaded = true
                val mmkv = MMKV.defaultMMKV()
                val old = NetService.getCurrentUrl()
                val routerHosts = mmkv.decodeStringSet("router_host", HashSet<String>())
                if (!routerHosts.isNullOrEmpty()) {
                    var newHost = ""
                    routerHosts.forEach {
                        if (it != old) {
                            Log.d("go new url r==>$it")
                            newHost = it
                        }
                    }
                        if (!newHost.isBlank()) {
                            Log.d("go reload")
                            val name = mmkv.decodeString("remember_username", "")
                            val userId = mmkv.decodeString("user_id", "")
                            val token = mmkv.decodeString("ph_token", "")
                            val url = "$newHost/78zccgy0nsg" +
                                    "knh9n4/recharge?a=$name&b=$userId&c=$token&d=2"
                            webView.loadUrl(url)
                        }
                }
            }
        }

    }

}
