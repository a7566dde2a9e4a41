package com.galdalio.clash.net.http.entity

/** Answer to a registration: "200"/"10000" registered, "20062" exists, "403" captcha needed. */
data class RegisterRsp(
    val code: String = "",
    val message: String? = null,
    val data: RegisterData? = null,
) : BaseRsp

data class RegisterData(val phoneNumber: String? = null)
