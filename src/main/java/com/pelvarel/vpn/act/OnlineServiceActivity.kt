/*
 * Shows a customer-service chat page bundled as the asset kefu.html in a WebView, then asks that
 * page to refresh itself by calling its updateStatus() script. The call fires when the page loads
 * resources matching either of two URL fragments, and once more from a five-second timer, so it
 * can run several times. initView must run before setWebView and countDown, because both use the
 * lateinit webView.
 */
package com.pelvarel.vpn.act

import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.os.CountDownTimer
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout

import com.pelvarel.vpn.R
import com.galdalio.clash.base.BaseActivity
import com.pelvarel.vpn.common.log.Log
import com.galdalio.clash.util.Utils

//在线客服
class OnlineServiceActivity : BaseActivity() {
    private lateinit var IVBack: AppCompatImageView
    private lateinit var webView: WebView
    private var timer: CountDownTimer? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.online_service_layout)
        initView()
        setWebView()
        countDown()
    }

    private fun initView() {
        val clTitle = findViewById<ConstraintLayout>(R.id.clTitle)
        val statusBarHeight = Utils.getStatusBarHeight(this)
        Utils.setLayoutMargins(clTitle, 0, statusBarHeight, 0, 0)

        IVBack = findViewById(R.id.IVBack)
        webView = findViewById(R.id.webView)

        IVBack.setOnClickListener { finish() }
    }

    //配置webView
    private fun setWebView() {
        //可调试的构建开启调试模式，可以使用本地集成的手机Chrome浏览器进行本地模拟器调试。
        WebView.setWebContentsDebuggingEnabled(0 != applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE)
        val settings: WebSettings = webView.getSettings()
        settings.setJavaScriptEnabled(true)
        settings.setDomStorageEnabled(true)
        settings.setAllowFileAccess(true)
        webView.setWebViewClient(object : WebViewClient() {

            override fun onLoadResource(view: WebView, url: String) {
                // The match uses contains, so URLs with extra paths or query strings still trigger
                // it, and each matching resource load fires it again.
                if (url.contains("https://image.crisp.chat/avatar/website")
                    || url.contains("https://client.crisp.chat/static/javascripts/locales")
                ) {
                    webView.evaluateJavascript("updateStatus()", null)
                }

            }
        })
        webView.loadUrl("file:///android_asset/kefu.html")

    }

    private fun countDown() {
        // Ticks every 1000 ms with nothing done on each tick; only onFinish, about 5000 ms after
        // start, has an effect.
        timer = object : CountDownTimer(5000, 1000) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() {
                Log.d("onFinish")
                webView.evaluateJavascript("updateStatus()", null)
            }
        }.start()
    }

    override fun onDestroy() {
        // The timer is cancelled before the WebView is destroyed, so onFinish cannot call
        // evaluateJavascript on a destroyed WebView.
        timer?.cancel()
        webView.destroy()
        super.onDestroy()
    }
}
