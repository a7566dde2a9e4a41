package com.galdalio.clash.net.http.entity

/** The account's node subscription: data.subUrl serves the Clash config; code 200 is success. */
data class AirNodesRsp(val code: Int = 0, val message: String? = null, val data: AirNodes? = null) : BaseRsp

data class AirNodes(val subUrl: String? = null)
