package com.galdalio.clash.net.http.entity

/** Recharge grades; code "1000" is success, "1088" a lost login. */
data class RechargeInfoRsp(
    val code: String = "",
    val message: String? = null,
    val data: RechargeInfo? = null,
) : BaseRsp
