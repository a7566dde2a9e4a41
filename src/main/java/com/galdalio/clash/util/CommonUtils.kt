package com.galdalio.clash.util

import android.annotation.SuppressLint
import android.app.Application

object CommonUtils {

    /**
     * The running Application, as the framework's ActivityThread holds it, so no screen has to
     * hand a context over.
     */
    @SuppressLint("PrivateApi")
    fun getApp(): Application =
        Class.forName("android.app.ActivityThread").getMethod("currentApplication")
            .invoke(null) as Application

    /**
     * An account name: a phone number, an e-mail address or a device id, i.e. 4 to 64 letters,
     * digits and `_ - . @ +`.
     */
    fun checkUsername(name: String): Boolean = Regex("^[A-Za-z0-9_.@+\\-]{4,64}$").matches(name)
}
