package com.galdalio.clash.net.http.entity

/** Answer to an SMS code request or a binding; code 1000 is success. */
data class GetSMSCodeRsp(val code: Int? = null, val message: String? = null) : BaseRsp
