package com.galdalio.clash.net.http.entity

/** Answer to a login; code "1000" is success. */
data class LoginRsp(
    val code: String = "",
    val message: String? = null,
    val data: LoginData = LoginData(),
) : BaseRsp

data class LoginData(
    val vpnToken: String? = null,
    val phToken: String? = null,
    val userId: String? = null,
)
