package com.galdalio.clash.listener

/** Result of a request whose body text is handed on as it is. */
interface AsyncBodyCallback {
    suspend fun suc(str: String)
    fun err()
}
