package com.galdalio.clash.vm

import com.galdalio.clash.base.PublicViewMode
import com.galdalio.clash.listener.AsyncBodyCallback

/**
 * View model of the customer-service page (BZYWebViewKeFu).
 */
class WebViewAtyVM : PublicViewMode() {

    /**
     * The customer-service URL, from the kefu host endpoint; err() when it cannot be had.
     */
    fun getYmKefuHost(callback: AsyncBodyCallback) {
        getLocalHost(callback)
    }
}
