package com.galdalio.clash.entity

import com.galdalio.clash.net.http.entity.BaseRsp

/** Card/WeChat payment: data.clientSecret identifies the payment at the payment service. */
data class PayUploadParamData(val code: Int = 0, val message: String? = null, val data: ClientSecret? = null) : BaseRsp

data class ClientSecret(val clientSecret: Any? = null)
