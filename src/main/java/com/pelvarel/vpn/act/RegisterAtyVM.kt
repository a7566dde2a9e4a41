package com.pelvarel.vpn.act

import android.util.Log

import com.pelvarel.vpn.base.BaseViewMode
import com.pelvarel.vpn.http.HttpApi
import com.pelvarel.vpn.http.HttpReqType
import com.pelvarel.vpn.http.NetService

class RegisterAtyVM : BaseViewMode() {
    /**
     * 密文进行注册
     */
    fun registerByEncryption(params: Map<String, String>){
        Log.e("data","register ....")
        val apiService = NetService.instances.createHttps(HttpApi::class.java)
        // The call runs asynchronously, and its result is reported under HttpReqType.REGISTER.
        this.doAsync(HttpReqType.REGISTER) {
            apiService.encryptionRegister(params)
        }
    }
}
