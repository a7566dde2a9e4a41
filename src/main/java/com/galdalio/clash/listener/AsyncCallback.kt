package com.galdalio.clash.listener

/**
 * Result of a request that returns nothing. Implemented with onSuccess/onError and invoked as
 * suc/err, so both pairs name the same two outcomes.
 */
interface AsyncCallback {
    fun onSuccess() {}
    fun onError() {}
    fun suc() = onSuccess()
    fun err() = onError()
}
