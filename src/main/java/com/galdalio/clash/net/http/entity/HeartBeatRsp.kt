package com.galdalio.clash.net.http.entity

/** Answer to a heartbeat. */
data class HeartBeatRsp(val code: Int? = null, val message: String? = null) : BaseRsp
