/*
 * Builds the request bodies for login and for the login check, then hands the API calls to
 * BaseViewMode's async helpers, tagged by HttpReqType. login sends the phone number, password and
 * OS type through the service from createHttps. checkLogin instead uses createHttpsEncodeStr and
 * names CheckLoginRsp as the response type.
 */
package com.pelvarel.vpn.vm

import com.galdalio.clash.base.BaseViewMode
import com.pelvarel.vpn.common.log.Log
import com.galdalio.clash.entity.CheckLoginRsp
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.NetService
import com.tencent.mmkv.MMKV

class LoginAtyVM : BaseViewMode()
{

    fun login(username: String, password: String)
    {
        Log.d("login.....")
        val body: MutableMap<String, String> = mutableMapOf<String, String>()
        body["phoneNumber"] = username
        body["password"] = password
        body["osType"] = "android"
        // Only the keys are logged so the password stays out of the log
        Log.d("login params==>${body.keys}")
        val api = NetService.getInstances().createHttps(HttpApi::class.java)
        doAsync(HttpReqType.LOGIN) { api.login(body) }
    }

    fun checkLogin()
    {
        Log.d("checkLogin.....")
        val api = NetService.getInstances().createHttpsEncodeStr(HttpApi::class.java)
        // Missing MMKV keys fall back to the given empty default, so the check still sends both
        // fields.
        val phToken: String = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val username: String = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val body: MutableMap<String, String> = mutableMapOf<String, String>()
        body["phToken"] = phToken
        body["phoneNumber"] = username
        // Only the keys are logged so the token stays out of the log
        Log.d("checkLogin params==>${body.keys}")
        // The request runs asynchronously, so checkLogin returns before any response arrives.
        doAsyncEncodeStr(HttpReqType.CHECK_LOGIN, CheckLoginRsp::class.java)
        { api.checkLogin(body) }
    }
}
