package com.galdalio.clash.webview

/**
 * The customer-service page that LoginActivity and NewAccFragment open: the same screen as
 * BZYWebViewKeFu (fetches the customer-service URL and opens it with the account name).
 */
typealias CustomerServiceWebView = BZYWebViewKeFu
