package com.galdalio.clash.net.http.entity

/** An order, or a payment of one; code "1000" is success. */
data class PayRsp(
    val code: String = "",
    val message: String? = null,
    val data: Trade? = null,
) : BaseRsp
