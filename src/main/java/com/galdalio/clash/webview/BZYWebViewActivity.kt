/*
 * Hosts a WebView that runs a payment page chosen by the "pay_type" intent extra. onCreate only
 * sets the layout and obtains the view model. Each onStart, while no hand-off to an external pay
 * app has happened, configures the WebView, installs a client that intercepts every navigation,
 * and loads either a local HTML file (type "1") or a remote link with a Referer header (types "2"
 * and "10"). The isPayed flag links the lifecycle methods: once the client hands off a weixin pay
 * URL, later onStart calls skip the reload and onResume sets the poll count to 5.
 */
package com.galdalio.clash.webview

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider

import com.alipay.sdk.app.PayTask
import com.orhanobut.logger.Logger
import com.galdalio.clash.R
import com.galdalio.clash.app.MainApplication
import com.galdalio.clash.view.dialog.RxDialogShapeLoading

import java.io.File

import paystatus.PayStatusObserver

import callback.PayCallback

import observer.ObserverWrapper

class BZYWebViewActivity : AppCompatActivity() {
    private var loadingDialog: RxDialogShapeLoading? = null
    private lateinit var viewModel: BZYWebViewVM
    private lateinit var webView: WebView
    /**
     * Set by the navigation client when it hands off to the external pay app. While false, every
     * onStart rebuilds the settings and reloads the page. onDestroy clears it.
     */
    var isPayed = false
    /**
     * Reset to Int.MAX_VALUE each time a type "2" or "10" page loads, and lowered to 5 in onResume
     * after returning from the external app.
     */
    var wxPayCheckStatusCount = Int.MAX_VALUE // 微信支付轮训查询状态
    /**
     * Assigned only in the "2"/"10" branch of onStart; the navigation client passes it to the view
     * model when it starts polling.
     */
    private lateinit var wxPayOutTradeNo:String // 微信交易流水号

    companion object {
        const val WX_PAY_SUCCESS = 1
        const val ALI_PAY_SUCCESS = 2
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.activity_webview)
        viewModel = ViewModelProvider(this).get(BZYWebViewVM::class.java)
        webView = findViewById(R.id.webView)

    }


    override fun onDestroy() {
        super.onDestroy()
        webView.destroy()
        isPayed = false
    }

    override fun onResume() {
        super.onResume()
        val payType = intent.getStringExtra("pay_type")
        Logger.d("onResume：$isPayed 跳转APP支付：$payType")
        // Only type "2" lowers the count; type "10" pages hand off the same way but keep the value
        // from onStart.
        if (isPayed && payType == "2") {
            // 微信页面跳转回APP后主动查询支付状态
            wxPayCheckStatusCount = 5
        }
    }

    override fun onStart() {
        super.onStart()
        val payType = intent.getStringExtra("pay_type")
        Logger.d("onStart：$isPayed 跳转APP支付：$payType")
        // Returning from the external pay app triggers onStart again; this guard stops the page
        // from being reloaded over the pending payment.
        if (!isPayed) {
            Logger.d("跳转支付页面：$payType")
            // Kotlin's infix `and` binds tighter than `!=`, so this tests (flags and
            // FLAG_DEBUGGABLE) != 0 and turns on remote debugging only for debuggable builds.
            WebView.setWebContentsDebuggingEnabled(0 != applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE)
            val webSettings = webView.settings
            webSettings.javaScriptEnabled = true //是否支持JS
            webSettings.domStorageEnabled = true
            webSettings.allowFileAccess = true // 允许访问文件
            webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

            webView.webViewClient =  object : WebViewClient() {
                private val payType = payType
                private val activity = this@BZYWebViewActivity

                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    url: String
                ): Boolean {

                    Logger.d("访问的url地址：$url")
                    // For type "1", non-http URLs are swallowed. HTTP URLs go to
                    // PayTask.payInterceptorWithUrl, and only if it declines them are they loaded
                    // in this same WebView. The "http" prefix check already matches "https".
                    if (payType == "1") {
                        if (!(url.startsWith("http") || url.startsWith("https"))) {
                            return true
                        }
                        Logger.d("跳转支付宝支付")
                        val alipay = PayTask(activity)
                        val processPay = alipay.payInterceptorWithUrl(url, true, PayCallback(activity, 17))
                        if (!processPay) {
                            view.loadUrl(url)
                        }
                    } else if (payType == "2" || payType == "10" || payType == "9") {
                        Logger.d("烦烦烦烦烦烦烦烦烦烦烦烦烦烦烦")
                        if (!(url.startsWith("http") || url.startsWith("https"))) {
                            if (url.startsWith("weixin://wap/pay?")) {
                                isPayed = true
                                Logger.d("跳转微信支付2")
                                val intent = Intent()
                                intent.action = Intent.ACTION_VIEW
                                intent.data = Uri.parse(url)
                                activity.startActivity(intent)

                                // Registers with this activity as the lifecycle owner before
                                // polling starts. Each hand-off registers another wrapper.
                                viewModel.statusData
                                    .observe(activity,  ObserverWrapper(6,PayStatusObserver(activity)))

                                // 开始查询支付状态
                                viewModel.wxCheckPayStatus(wxPayOutTradeNo)
                            }
                            return true
                        }
                    }
                    // Every path returns true, so the WebView never follows a link by itself. Type
                    // "1" pages reach new http(s) pages only through view.loadUrl above.
                    return true
                }
            }

            webView.webChromeClient = object : WebChromeClient() {
            }

            // A null pay type, or one other than "1", "2" or "10", leaves the WebView configured
            // but empty.
            if (payType != null) {
                when (payType) {
                    "1" -> {
                        // On Android Q and above the page is read from the app's external
                        // documents directory plus "/html"; below Q it comes from the internal
                        // files directory's "html" folder. Both paths expect alipay.html in that
                        // folder.
                        var filedir: File =
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                File(
                                    MainApplication.app.getExternalFilesDir(
                                        Environment.DIRECTORY_DOCUMENTS
                                    ).toString() + "/html"
                                )
                            } else {
                                File(MainApplication.app.filesDir, "html")
                            }
                        val htmlFile = File(filedir, "alipay.html")
                        Logger.d("file://" + htmlFile.absoluteFile)
                        webView.loadUrl("file://" + htmlFile.absoluteFile)
                    }
                    "2", "10" -> {
                        wxPayCheckStatusCount = Int.MAX_VALUE
                        // Throws NullPointerException if the intent lacks this extra; the
                        // wx_pay_url extra below is forced the same way.
                        wxPayOutTradeNo = intent.getStringExtra("wx_pay_outTradeNo")!!
                        val wxLink = intent.getStringExtra("wx_pay_url")
                        val referer = "https://pay.test.example/"
                        val map = HashMap<String, String>()
                        // The header map is sent only with this first load; later navigations in
                        // the page go through the client above.
                        map["Referer"] = referer
                        webView.loadUrl(wxLink!!, map)
                    }
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Halts page loading while another app is in front. If a hand-off happened, onStart will
        // not reload the page on return.
        webView.stopLoading()
    }

    fun parseScheme(url: String): Boolean {
        return (url.contains("platformapi/startApp")
                || Build.VERSION.SDK_INT > 23 && url.contains("platformapi") && url.contains("startapp"))
    }
}
