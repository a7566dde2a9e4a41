/*
 * Both AsyncBodyCallback results, suc and err, throw NullPointerException when invoked.
 */
package com.galdalio.clash.webview

import com.galdalio.clash.listener.AsyncBodyCallback

class BzyKefuCallback :AsyncBodyCallback {
    override suspend fun suc(str: String) {
        throw NullPointerException()
    }

    override fun err() {
        throw NullPointerException()
    }

}
