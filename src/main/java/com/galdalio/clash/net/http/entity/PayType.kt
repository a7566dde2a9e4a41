/*
 * Holds one payment option decoded by Gson from the JSON keys named in each annotation; every
 * field can be reassigned, and all but sort may be null.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

/**
 * sort is non-null, so it reads 0 when the key is absent.
 */
data class PayType(
    @SerializedName("id") var id: Int? = null,
    @SerializedName("templateId") var templateId: Int? = null,
    @SerializedName("payModel") var payModel: Int? = null,
    @SerializedName("payChannel") var payChannel: String? = null,
    @SerializedName("payType") var payType: Int? = null,
    @SerializedName("payParam") var payParam: String? = null,
    @SerializedName("payOrder") var payOrder: Int? = null,
    @SerializedName("sort") var sort:Int = 0
)
