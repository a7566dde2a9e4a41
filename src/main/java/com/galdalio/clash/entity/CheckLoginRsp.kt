package com.galdalio.clash.entity

import com.galdalio.clash.net.http.entity.BaseRsp

/** Answer to check-login; code 0 is a valid login. */
data class CheckLoginRsp(val code: Int = -1, val msg: String? = null, val data: UserData? = null) : BaseRsp
