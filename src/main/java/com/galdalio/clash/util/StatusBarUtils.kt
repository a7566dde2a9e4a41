package com.galdalio.clash.util

import android.app.Activity
import android.graphics.Color
import android.view.WindowManager

/**
 * Status bar setup: StatusBarUtils.with(activity).init() makes the bar transparent so the
 * screen's own title bar colour shows through.
 */
class StatusBarUtils private constructor(private val activity: Activity) {

    fun init() {
        val window = activity.window
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.TRANSPARENT
    }

    companion object {
        fun with(activity: Activity) = StatusBarUtils(activity)
    }
}
