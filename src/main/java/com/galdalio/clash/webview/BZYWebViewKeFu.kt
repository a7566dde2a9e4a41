/*
 * Opens the support chat for the remembered user outside the app. It URL-encodes the stored
 * username, asks WebViewAtyVM for the support URL, appends an app_account parameter, hands the
 * result to whichever app handles ACTION_VIEW, then finishes. A successful answer is cached under
 * kefu_host so that a failed request can fall back to the last known URL. The WebView is set up
 * with JavaScript and DOM storage, and both its client and a five-second timer call the page's
 * updateStatus() script.
 */
package com.galdalio.clash.webview

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.text.TextUtils
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.lifecycle.ViewModelProvider
import com.pelvarel.vpn.common.log.Log
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.listener.AsyncBodyCallback
import com.galdalio.clash.vm.WebViewAtyVM
import java.net.URLEncoder

class BZYWebViewKeFu : BaseActivity() {
    companion object{
        const val DEFAULT_VALUE =0
    }

    lateinit var webView: WebView

    lateinit var webViewAtyVM: WebViewAtyVM;

    var kefuUrl:String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.bzy_kefu_webview_layout)
        webViewAtyVM = ViewModelProvider(this).get(WebViewAtyVM::class.java)
        observe(this,webViewAtyVM)
        findViewById<View>(R.id.iv_back).setOnClickListener{
            finish()
        }
        webView = findViewById(R.id.webView)
        Log.d("setWebView 1")
        // The infix and binds tighter than !=, so remote WebView debugging is on only when the app
        // is built debuggable.
        WebView.setWebContentsDebuggingEnabled(0 != applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE)
        Log.d("setWebView 2")
        val webSetting: WebSettings = webView.getSettings()
        //开启DOM/ localStorage
        webSetting.setJavaScriptEnabled(true)
        webSetting.setDomStorageEnabled(true)
        webSetting.setAllowFileAccess(true) // 允许访问文件
        Log.d("setWebView 4")
        //设置Web视图
        webView.setWebViewClient(object : WebViewClient() {
            override fun onLoadResource(view: WebView, url: String) {
                // Runs updateStatus() on the page whenever it fetches either of the two listed
                // chat resources.
                if (url.contains("https://image.crisp.chat/avatar/website") || url.contains("https://client.crisp.chat/static/javascripts/locales")) {
                    webView.evaluateJavascript("updateStatus()",null)
                }
            }
        })

        Log.d("setWebView 5")
        var name = MMKV.defaultMMKV().decodeString("remember_username","")
        // URLEncoder uses form encoding, so a username "a b" becomes "a+b" before it is appended
        // as app_account.
        val encodedName = URLEncoder.encode(name,"UTF-8")
        Log.d("encodedName==>$encodedName")

        if(TextUtils.isEmpty(kefuUrl)) {
            var host =
                MMKV.defaultMMKV().decodeString("kefu_host", "")
            webViewAtyVM.getYmKefuHost(object : AsyncBodyCallback {
                override suspend fun suc(str: String) {
                    // The cache is written only when the value changed.
                    if (str != host) {//如果URL变了
                        MMKV.defaultMMKV().encode("kefu_host", str)
                    }
                    kefuUrl = str
                    val uri = Uri.parse("$str&app_account=$encodedName")
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    startActivity(intent)
                    finish()
                }

                // With no cached host, nothing is opened and the activity stays on screen.
                override fun err() {
                    //request地址失败，就用缓存的地址
                    if (!TextUtils.isEmpty(host)) {
                        val uri = Uri.parse(host+"&app_account=$encodedName")
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        startActivity(intent)
                        finish()
                    }
                }
            })
        }else{
            val uri = Uri.parse(kefuUrl+"&app_account=$encodedName")
            startActivity(Intent(Intent.ACTION_VIEW, uri))
            finish()
        }

        // onTick is empty; after 5000 ms, onFinish calls updateStatus() once, as a trigger
        // independent of onLoadResource.
        val timer = object :
            CountDownTimer(5000, 1000) {
            override fun onTick(millisUntilFinished: Long) {

            }
            override fun onFinish() {
                Log.d("onFinish")
                webView.evaluateJavascript("updateStatus()",null)
            }
        }
        timer.start()

    }
}
