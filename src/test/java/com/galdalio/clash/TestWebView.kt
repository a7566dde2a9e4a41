package com.galdalio.clash

import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/** Tells this client that loading [url] (the page itself when [mainFrame]) failed, as WebView does when the host is not found. */
fun WebViewClient.failLoad(web: WebView, url: String, mainFrame: Boolean) = onReceivedError(web, object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}, object : WebResourceError() {
    override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
    override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
})
