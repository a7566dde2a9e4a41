package com.galdalio.clash.entity

/** One installed app of the per-app proxy list; icon is a Base64 PNG. */
data class AppInfo(val label: String, val packageName: String, val icon: String, var isChoose: Boolean)
