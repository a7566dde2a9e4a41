package com.pelvarel.vpn.act

import com.pelvarel.vpn.base.BaseViewMode
import com.pelvarel.vpn.http.HttpApi
import com.pelvarel.vpn.http.HttpReqType
import com.pelvarel.vpn.http.NetService
import com.tencent.mmkv.MMKV

class ShareAtyVM : BaseViewMode()   {

    fun share(phone:String) {
        val api = NetService.instances.createHttps(HttpApi::class.java)
        // A missing ph_token falls back to the default value, so the request is still sent.
        val token = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val req = mutableMapOf("phoneNumber" to phone,"phToken" to token)

        doAsync(HttpReqType.APPSHAREINFO) {
            api.appShareInfo(req)
        }
    }
}
