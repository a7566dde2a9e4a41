/*
 * Registration requests for the sign-up screen, each building an HTTPS HttpApi proxy through
 * NetService and passing the call to doAsync with its own HttpReqType tag. The tag lets observers
 * of this view model tell results apart.
 */
package com.galdalio.clash.act

import android.util.Log

import com.galdalio.clash.base.BaseViewMode
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.NetService

class RegisterAtyVM : BaseViewMode() {
    /**
     * 密文进行注册
     */
    fun registerByEncryption(params: Map<String, String>){
        Log.e("data","register ....")
        val apiService = NetService.instances.createHttps(HttpApi::class.java)
        // params goes straight to encryptionRegister, so the caller must already have put the
        // encrypted, hex-encoded "data" entry in it.
        this.doAsync(HttpReqType.REGISTER) {
            apiService.encryptionRegister(params)
        }
    }

    /**
     * 获取注册验证码; the answer is reported under HttpReqType.GETSMSCODE.
     */
    fun getSMSCode(phone: String) {
        val apiService = NetService.instances.createHttps(HttpApi::class.java)
        this.doAsync(HttpReqType.GETSMSCODE) {
            apiService.getSMSCode(mapOf("phoneNumber" to phone))
        }
    }

    /**
     * 验证码注册: body is {"data": hex of the encrypted account JSON}; reported under
     * HttpReqType.BaseREGISTER.
     */
    fun registerBySMSCode(body: MutableMap<String, String>) {
        val apiService = NetService.instances.createHttps(HttpApi::class.java)
        this.doAsync(HttpReqType.BaseREGISTER) {
            apiService.registerBySMSCode(body)
        }
    }
}
