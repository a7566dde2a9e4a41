package com.pelvarel.vpn.common.log

/** The library's logger: one tag for all its messages. */
object Log {
    private const val TAG = "ClashLib"

    fun d(msg: String) {
        android.util.Log.d(TAG, msg)
    }

    fun i(msg: String) {
        android.util.Log.i(TAG, msg)
    }

    fun e(msg: String) {
        android.util.Log.e(TAG, msg)
    }
}
