package com.galdalio.clash.view

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.galdalio.clash.util.CommonUtils

/**
 * Short messages on the application context, so they can be shown from any screen, dialog or
 * worker thread (off the main thread they are posted to it). duration is a Toast length
 * (0 = short, 1 = long).
 */
object RxToast {

    @JvmStatic
    fun info(msg: String?) = show(msg, Toast.LENGTH_SHORT)

    @JvmStatic
    fun success(msg: String?) = show(msg, Toast.LENGTH_SHORT)

    @JvmStatic
    fun success(msg: String?, duration: Int) = show(msg, duration)

    @JvmStatic
    fun warning(msg: String?) = show(msg, Toast.LENGTH_SHORT)

    @JvmStatic
    fun error(msg: String?) = show(msg, Toast.LENGTH_SHORT)

    @JvmStatic
    fun error(msg: String?, duration: Int) = show(msg, duration)

    @JvmStatic
    fun showToast(msg: String?) = show(msg, Toast.LENGTH_SHORT)

    private fun show(msg: String?, duration: Int) {
        val toast = Runnable { Toast.makeText(CommonUtils.getApp(), msg ?: "", duration).show() }
        if (Looper.myLooper() == Looper.getMainLooper()) toast.run()
        else Handler(Looper.getMainLooper()).post(toast)
    }
}
