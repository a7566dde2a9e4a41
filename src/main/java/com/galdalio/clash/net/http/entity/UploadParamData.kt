package com.galdalio.clash.net.http.entity

/** Temporary credentials for the log upload; code 1000 is success. */
data class UploadParamData(val code: Int = 0, val message: String? = null, val data: ParamData? = null) : BaseRsp

data class ParamData(val credentials: Credentials? = null)

data class Credentials(
    val accessKeyId: String? = null,
    val accessKeySecret: String? = null,
    val securityToken: String? = null,
)
