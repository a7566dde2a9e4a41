package com.galdalio.clash.conf

import android.content.Context

object Conf {
    const val TAG = "Clash"

    /**
     * Name of the one profile the app manages (created from the subscription URL and looked up
     * by name), the same for every caller.
     */
    fun getClashConfName(context: Context?): String = "clash_subscription"
}
