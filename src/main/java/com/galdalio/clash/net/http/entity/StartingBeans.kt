package com.galdalio.clash.net.http.entity

/** The splash background: shown when data.exist, from data.img. */
data class StartingBeans(val code: Int? = null, val data: StartingData? = null) : BaseRsp

data class StartingData(val exist: Boolean = false, val img: String? = null)
