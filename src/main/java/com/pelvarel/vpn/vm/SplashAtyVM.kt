/*
 * Runs the splash screen's network requests: a login check using the stored token and username, a
 * fetch of the route host list, registration and login. Each method builds an HttpApi client from
 * NetService and hands the call, tagged with an HttpReqType, to a BaseViewMode helper. The host
 * fetch decrypts the response, splits it on "+", removes duplicates and stores the set in MMKV
 * under "router_host".
 */
package com.pelvarel.vpn.vm

import android.text.TextUtils
import android.util.Log
import com.galdalio.clash.base.BaseViewMode
import com.galdalio.clash.entity.CheckLoginRsp
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.NetService
import com.galdalio.clash.listener.AsyncCallback
import com.galdalio.clash.util.AESUtil
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.Job

class SplashAtyVM : BaseViewMode() {

    /**
     * 检测登录
     */
    fun checkLogin() {
        val api = NetService.instances.createHttpsEncodeStr(HttpApi::class.java)
        // MMKV returns the "" default when the key is absent, so a missing token or username is
        // sent as an empty string.
        val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")!!

        val username = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val map: MutableMap<String, String> =
            mutableMapOf("phToken" to phToken, "phoneNumber" to username)

        // Uses the encoded-string helper with CheckLoginRsp as the expected response type.
        doAsyncEncodeStr(HttpReqType.CHECK_LOGIN, CheckLoginRsp::class.java) {
            api.checkLogin(map)
        }
    }


    /**
     * 获取线路地址
     */
    fun getHost(function: () -> Job) {
        val url = "https://hosts.example/"
        val api = NetService.instances.createFreeBaseUrl(url)

        doAsyncNoNeedReturn(HttpReqType.GET_HOST) {
            try {
                // 分割获取到的hosts
                var hosts = api.getHostDef()
                // An empty response skips decrypting and storing, so any previously stored host
                // set stays in place.
                if (!TextUtils.isEmpty(hosts)) {
                    // 解密
                    hosts = AESUtil.decrypt(hosts)
                    val hostParts = hosts.split("+")
                    // For example, a decrypted "a.com+b.com+a.com" splits into three parts and
                    // becomes {a.com, b.com}, kept in first-seen order.
                    val distinctHosts = hostParts.toSet()
                    //储存起来
                    MMKV.defaultMMKV().encode("router_host", distinctHosts)
                }
                Log.e("data", "获取到的hosts:$hosts")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }


    fun getHost(callback: AsyncCallback) {
        val url = "https://hosts.example/"
        val api = NetService.instances.createFreeBaseUrl(url)

        doAsyncNoNeedReturn(HttpReqType.GET_HOST) {
            try {
                // 分割获取到的hosts
                var hosts = api.getHostDef()

                // 解密
                if (!TextUtils.isEmpty(hosts)) {
                    hosts = AESUtil.decrypt(hosts)
                    val hostParts = hosts.split("+")
                    val distinctHosts = hostParts.toSet()
                    //储存起来
                    MMKV.defaultMMKV().encode("router_host", distinctHosts)
                }
                Log.e("data", "2:$hosts")
                // Success is reported even when the response was empty; err() runs only when
                // fetching or decrypting throws.
                callback.suc()
            } catch (e: Exception) {
                e.printStackTrace()
                callback.err()
            }
        }
    }


    /**
     * 注册
     */
    fun register(params: Map<String, String>) {
        Log.e("data", "register ....")
        val api = NetService.instances.createHttps(HttpApi::class.java)
        doAsync(HttpReqType.REGISTER) {
            api.register(params)
        }
    }

    /**
     * 注册
     * 这里是加密接口
     */
    fun registerByEncryption(params: Map<String, String>) {
        Log.e("data", "register ....")
        val api = NetService.instances.createHttps(HttpApi::class.java)
        // Shares the REGISTER tag with register(), so the two differ only in the HttpApi method
        // called.
        doAsync(HttpReqType.REGISTER) {
            api.encryptionRegister(params)
        }
    }

    /**
     * 登录
     */
    fun login(username: String, password: String) {
        // The OS type is always sent as "android".
        val params: MutableMap<String, String> =
            mutableMapOf("phoneNumber" to username, "password" to password, "osType" to "android")

        val service = NetService.instances.createHttps(HttpApi::class.java)
        doAsync(HttpReqType.LOGIN) {
            service.login(params)
        }
    }
}
