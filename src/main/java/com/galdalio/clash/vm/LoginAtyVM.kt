/*
 * Builds request parameter maps for login, login check and version upgrade, and passes each call
 * as a lambda to PublicViewMode's async helpers under an HttpReqType tag. Login uses the plain
 * HTTPS client. Check-login and upgrade use the encoded-string client, and check-login also uses
 * the encoded-string helper. The stored phone number and token are read from the default MMKV
 * store, where a missing key yields an empty string.
 */
package com.galdalio.clash.vm

import com.pelvarel.vpn.common.log.Log
import com.tencent.mmkv.MMKV
import com.galdalio.clash.base.PublicViewMode
import com.galdalio.clash.entity.CheckLoginRsp
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.NetService

class LoginAtyVM : PublicViewMode() {
    /**
     * idfa is always sent empty, and oaid comes from the caller.
     */
    fun login(username:String,password:String,oaid:String){
        Log.d("login.....")
        val map = mutableMapOf(
            "phoneNumber" to username,
            "password" to password,
            "osType" to "android",
            "idfa" to "",
            "oaid" to oaid
        )
        // the password is kept out of the log
        Log.d("login params==>${map - "password"}")
        val httpApis =
            NetService.getInstances().createHttps(HttpApi::class.java)
        doAsync(HttpReqType.LOGIN) { httpApis.login(map) }
    }

    fun checkLogin(){
        Log.d( "checkLogin.....")
        val httpApis =
            NetService.getInstances().createHttpsEncodeStr(HttpApi::class.java)
        val ph_token = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val remember_username = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val map = mutableMapOf(
            "phToken" to ph_token,
            "phoneNumber" to remember_username
        )
        // the token is kept out of the log
        Log.d("checkLogin params==>${map - "phToken"}")

        // Unlike the plain doAsync calls, this helper is also given CheckLoginRsp as the response
        // class.
        doAsyncEncodeStr(HttpReqType.CHECK_LOGIN,
            CheckLoginRsp::class.java) { httpApis.checkLogin(map) }
    }

    fun upgradeVersion(){
        val httpApis =
            NetService.getInstances().createHttpsEncodeStr(HttpApi::class.java)
        val remember_username = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        // Version number, type and invitation code are fixed literals, and no token goes with this
        // request.
        val map = mutableMapOf("phoneNumber" to remember_username,
                "versionNo" to "1060",
                "versionType" to "1",
                "invitationCode" to "2220" )
        Log.d("appCheck==>$map")
        doAsync(HttpReqType.GETAPPVERION) {
            httpApis.upgradeVersion(map) }
    }
}
