package com.galdalio.clash.net.http.entity

/** The account's share text and link; code 1000 is success. */
data class AppShareInfoRsp(val code: Int = 0, val message: String? = null, val data: ShareInfo? = null) : BaseRsp

data class ShareInfo(val shareInfo: String? = null, val shareUrl: String? = null)
