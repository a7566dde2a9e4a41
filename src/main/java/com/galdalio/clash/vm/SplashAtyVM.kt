/*
 * Collects the network calls made from the splash screen: session check, registration as a form
 * map or as a JSON body, login, the splash background, the app version check and file download.
 * Most methods get an HttpApi proxy from the NetService singleton and hand the call as a lambda to
 * doAsync or doAsyncEncodeStr with an HttpReqType tag. The download goes straight to NetService
 * with a listener instead. Stored credentials come from the default MMKV store, where a missing
 * key is sent as an empty string.
 */
package com.galdalio.clash.vm

import android.util.Log
import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import com.galdalio.clash.base.PublicViewMode
import com.galdalio.clash.entity.CheckLoginRsp
import com.galdalio.clash.listener.DownLoadListener
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.NetService
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

class SplashAtyVM : PublicViewMode() {
    fun checkLogin() {
        val httpApis =
            NetService.getInstances().createHttpsEncodeStr(HttpApi::class.java)
        val ph_token = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val remember_username = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        // These are the same parameters as LoginAtyVM.checkLogin, but nothing is logged here.
        val map = mutableMapOf(
            "phToken" to ph_token,
            "phoneNumber" to remember_username
        )
        doAsyncEncodeStr(HttpReqType.CHECK_LOGIN,
            CheckLoginRsp::class.java) { httpApis.checkLogin(map) }
    }

    fun register(params:Map<String,String>){
        Log.e("data","register ....")
        val httpApis =
            NetService.getInstances().createHttps(HttpApi::class.java)
        // params is passed through as given, with no keys added.
        doAsync(HttpReqType.REGISTER) { httpApis.register(params) }
    }

    fun registerByEncryption(params:Map<String,String>){
        Log.e("data","register ....")
        val httpApis =
            NetService.getInstances().createHttps(HttpApi::class.java)
        val gson = Gson()
        // Gson turns the map into a JSON object string, e.g. mapOf("phoneNumber" to "1") becomes
        // {"phoneNumber":"1"}, which becomes a UTF-8 JSON request body under the same REGISTER tag
        // as register.
        val strEntity = gson.toJson(params)
        val requestBody =
            strEntity.toRequestBody("application/json; charset=utf-8".toMediaType())
        doAsync(HttpReqType.REGISTER) { httpApis.encryptionRegister(requestBody) }
    }

    //login
    fun login(username:String,password:String){
        // Unlike LoginAtyVM.login, no idfa or oaid is sent and nothing is logged.
        val map = mutableMapOf(
            "phoneNumber" to username,
            "password" to password,
            "osType" to "android"
        )
        val httpApis =
            NetService.getInstances().createHttps(HttpApi::class.java)
        doAsync(HttpReqType.LOGIN) { httpApis.login(map) }
    }
    //splashbg
    fun queryStartingBackground(){
        val httpApis =
            NetService.getInstances().createHttps(HttpApi::class.java)
        doAsync(HttpReqType.SplashBg) { httpApis.getSplashBg() }
    }
    //appCheck
    fun appCheck(){
        val httpApis =
            NetService.getInstances().createHttpsEncodeStr(HttpApi::class.java)
        val ph_token = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val remember_username = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        // Uses the same fixed version literals as LoginAtyVM.upgradeVersion, plus the stored
        // token. It goes through plain doAsync even though the client is the encoded-string one.
        val map = mutableMapOf("phToken" to ph_token,
            "phoneNumber" to remember_username,
            "versionNo" to "1060",
            "versionType" to "1",
            "invitationCode" to "2220" )
        // the token is kept out of the log
        com.pelvarel.vpn.common.log.Log.d("appCheck==>${map - "phToken"}")
        doAsync(HttpReqType.App_VERION_CHECK) {
            httpApis.appUpgrade(map) }
    }

    fun downLoadFile(
        url: String,
        downLoadListener: DownLoadListener
    ){
        // Skips the async helpers, so the caller learns of progress and outcome through
        // downLoadListener and not through a request type.
        NetService.getInstances().downloadFile(url,downLoadListener)
    }
}
