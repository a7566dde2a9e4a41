package com.galdalio.clash.net.http.entity

/** Answer to a connection start: code "200" with the connection id, "401" a lost login. */
data class AppStartupStatus(val code: String = "", val message: String? = null, val data: StartupData? = null) : BaseRsp

data class StartupData(val id: Int? = null)
