package com.galdalio.clash.net.http.entity

/** Answer of the forgotten-password requests; code "1000" is success. */
data class SendSmsRsp(val code: String = "", val message: String? = null) : BaseRsp
