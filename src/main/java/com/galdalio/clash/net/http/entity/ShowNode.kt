/*
 * Wraps a reply made of a code, a message and a ShowNodeInfo payload as data, all nullable, and
 * implements BaseRsp.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

data class ShowNode(
    @SerializedName("code") val code: Int ?= null,
    @SerializedName("data") val data: ShowNodeInfo ?= null,
    @SerializedName("message") val message: String ?= null,
) : BaseRsp {
    /**
     * data prints through ShowNodeInfo's own toString.
     */
    override fun toString(): String {
        return "ShowNode(code=$code, data=$data, message=$message)"
    }
}
