package com.galdalio.clash.net.http.entity

/** The notice to show and the app download link. */
data class PhDownloadUrlData(val notice: String? = null, val downloadUrl: String? = null)

/** Answer to a notice request; code 200 is success. */
data class NoticeRsp(val code: Int = 0, val message: String? = null, val data: PhDownloadUrlData? = null) : BaseRsp
