/*
 * Fetches a host through a view model from three sources in order, moving to the next source only
 * when the previous one reports an error. The attempts are chained by nesting, so none starts
 * until the previous one has failed. The caller's callback gets true from the first source that
 * succeeds, or false once the third has failed too.
 */
package com.galdalio.clash.act

import com.pelvarel.vpn.common.log.Log
import com.galdalio.clash.base.PublicViewMode
import com.galdalio.clash.listener.AsyncCallback

class SplashHelper(private val splashAtyVM: PublicViewMode) {

    fun getHostWithFallback(callback: (Boolean) -> Unit) {
        tryGetHost(
            { splashAtyVM.getHost(it) },
            { splashAtyVM.getHostByAWS(it) },
            { splashAtyVM.getHostByGithub(it) },
            callback
        )
    }

    private fun tryGetHost(
        first: (AsyncCallback) -> Unit,
        second: (AsyncCallback) -> Unit,
        third: (AsyncCallback) -> Unit,
        callback: (Boolean) -> Unit
    ) {
        // Each onFailure lambda starts the next source, so the nesting fixes the order, and only
        // the innermost one reports false.
        first(createCallback("getHost method success", "getHost method failed", callback) {
            second(createCallback("getHostByAWS method success", "getHostByAWS method failed", callback) {
                third(createCallback("getHostByGithub method success", "getHostByGithub methods failed", callback) {
                    callback(false)
                })
            })
        })
    }

    private fun createCallback(
        successLog: String,
        errorLog: String,
        callback: (Boolean) -> Unit,
        onFailure: () -> Unit
    ): AsyncCallback {
        // Reports success to the caller, or moves on to the next source on failure
        return object : AsyncCallback {
            override fun onSuccess() {
                Log.d(successLog)
                callback(true)
            }

            override fun onError() {
                Log.d(errorLog)
                onFailure()
            }
        }
    }
}
