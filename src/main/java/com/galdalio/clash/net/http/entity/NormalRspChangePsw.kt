package com.galdalio.clash.net.http.entity

/** Answer to a password change; code 1000 is success. */
data class NormalRspChangePsw(val code: Int = 0, val message: String? = null) : BaseRsp
