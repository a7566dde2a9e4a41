/*
 * Asks the server for app share information for a phone number, sending the ph_token stored in
 * MMKV. The answer is reported under HttpReqType.APPSHAREINFO.
 */
package com.pelvarel.vpn.act

import com.galdalio.clash.base.BaseViewMode
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.NetService
import com.tencent.mmkv.MMKV

class ShareAtyVM : BaseViewMode()   {

    fun share(phone:String) {
        val api = NetService.instances.createHttps(HttpApi::class.java)
        // The default value keeps decodeString non-null when ph_token has never been stored.
        val token = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val req = mutableMapOf("phoneNumber" to phone,"phToken" to token)

        doAsync(HttpReqType.APPSHAREINFO) {
            api.appShareInfo(req)
        }
    }
}
