/*
 * Checks whether one payment app is installed by asking the package manager for its info; an
 * unknown package means false.
 */
package com.galdalio.clash.util

import android.content.Context
import android.content.pm.PackageManager

object PayUtils {

    /** Whether the Alipay app (com.eg.android.AlipayGphone) is installed. */
    fun isAlipayInstalled(context: Context): Boolean = try {
        context.packageManager.getPackageInfo("com.eg.android.AlipayGphone", 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
