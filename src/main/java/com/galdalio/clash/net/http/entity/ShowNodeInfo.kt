/*
 * Holds two non-null Boolean flags read from the countryFlag and screenshotFlag JSON keys.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

/**
 * With no default values there is no no-arg constructor, so Gson leaves a missing flag false.
 */
data class ShowNodeInfo(
        @SerializedName("countryFlag") val countryFlag: Boolean,
        @SerializedName("screenshotFlag") val screenshotFlag: Boolean,
) {
    override fun toString(): String {
        return "ShowNodeInfo(countryFlag=$countryFlag, screenshotFlag=$screenshotFlag)"
    }
}
