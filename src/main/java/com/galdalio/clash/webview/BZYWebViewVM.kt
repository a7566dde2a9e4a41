/*
 * Queues an APP_WX_PAY_STATUS request through doAsyncDelay, sending the stored username as
 * phoneNumber with the trade number and saved ph_token.
 */
package com.galdalio.clash.webview

import com.tencent.mmkv.MMKV
import com.galdalio.clash.base.BaseViewMode
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.NetService
import request.ApiRequestBlock
import util.PrefUtils

class BZYWebViewVM : BaseViewMode() {
    fun wxCheckPayStatus(outTradeNo: String) {
        // The default given to decodeString stands in when no username is stored, so the request
        // is still built.
        val username: String =
            MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val phToken = PrefUtils.getString("ph_token","")
        val map = hashMapOf<String, Any?>(
            "phoneNumber" to username,
            "outTradeNo" to outTradeNo,
            "phToken" to phToken
        )

        // 2000 is the delay argument, and the map is sent through an HttpApi service from
        // NetService.
        doAsyncDelay(HttpReqType.APP_WX_PAY_STATUS, 2000,
            ApiRequestBlock(
                NetService.instances.createHttps(HttpApi::class.java),
                map,
                null
            )
        )
    }


}
