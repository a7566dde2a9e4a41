package com.galdalio.clash.util

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.provider.Settings
import android.util.Patterns
import android.view.View
import android.view.ViewGroup
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.URL
import java.util.UUID

object Utils {

    /** A random number from min to max, both included. */
    fun randomInRange(min: Int, max: Int): Int = (min..max).random()

    fun isEmail(s: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(s).matches()

    /** Digits only, 6 to 15 of them, an optional leading '+'. */
    fun isPhoneNumber(s: String): Boolean = Regex("^\\+?[0-9]{6,15}$").matches(s)

    fun getEquipmentModel(): String = Build.MODEL ?: ""

    /**
     * The device's id: ANDROID_ID, or where the device gives none, a random id made once and kept
     * in the app's preferences.
     */
    @SuppressLint("HardwareIds")
    fun getUniqueID(context: Context): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        if (!androidId.isNullOrEmpty()) return androidId
        val prefs = context.getSharedPreferences("device", Context.MODE_PRIVATE)
        return prefs.getString("unique_id", null) ?: UUID.randomUUID().toString().replace("-", "")
            .also { prefs.edit().putString("unique_id", it).apply() }
    }

    /** Whether any network of the device runs through a VPN. */
    fun isVpnActive(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return cm.allNetworks.any {
            cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        }
    }

    /** Blocking: whether the url answers with a 2xx/3xx status within 5 s. */
    fun checkHttpOk(url: String): Boolean = try {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 5000
        conn.readTimeout = 5000
        try {
            conn.responseCode in 200..399
        } finally {
            conn.disconnect()
        }
    } catch (e: Exception) {
        false
    }

    @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return cm.activeNetworkInfo?.isConnected == true
    }

    fun getStatusBarHeight(context: Context): Int {
        val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }

    fun setLayoutMargins(view: View, left: Int, top: Int, right: Int, bottom: Int) {
        val lp = view.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        lp.setMargins(left, top, right, bottom)
        view.layoutParams = lp
    }

    /** The device's first non-loopback IPv4 address, "" when it has none. */
    fun getIPAddress(): String = try {
        NetworkInterface.getNetworkInterfaces().toList().flatMap { it.inetAddresses.toList() }
            .firstOrNull { !it.isLoopbackAddress && it is Inet4Address }?.hostAddress ?: ""
    } catch (e: Exception) {
        ""
    }
}
