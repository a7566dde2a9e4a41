/*
 * Describes a payment order decoded from JSON: amount, order number, recharge days and user, plus
 * a pay URL and the PayType options offered.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

/**
 * Only payUrl and payType are var, so they alone can change after decoding; appFormat reads the
 * snake_case key app_format.
 */
data class Trade(
    @SerializedName("payUrl")
    var payUrl: String? = null,

    @SerializedName("payType")
    var payType: List<PayType>? = null,

    @SerializedName("totalFee")
    val totalFee: String? = null,

    @SerializedName("outTradeNo")
    val outTradeNo: String? = null,

    @SerializedName("rechargeDays")
    val rechargeDays: String? = null,

    @SerializedName("userId")
    val userId: String? = null,

    @SerializedName("app_format")
    val appFormat: String? = null,

    @SerializedName("payModel")
    val payModel: Int = 0,

) {
    /**
     * Omits payType, appFormat and payModel, so logs show only the order fields and payUrl.
     */
    override fun toString(): String {
        return "Trade(totalFee=$totalFee, outTradeNo=$outTradeNo, rechargeDays=$rechargeDays, userId=$userId,payUrl=$payUrl)"
    }
}
