package com.galdalio.clash.act

import com.galdalio.clash.base.BaseViewMode
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.NetService

/**
 * ViewModel of BandPhoneActivity: the code for the phone or e-mail, then the binding.
 */
class BandphoneAtyVM : BaseViewMode() {

    fun getSMSCode(phone: String) {
        val apiService = NetService.getInstances().createHttps(HttpApi::class.java)
        doAsync(HttpReqType.GETSMSCODE) {
            apiService.getSMSCode(mapOf("phoneNumber" to phone))
        }
    }

    // keys: phoneNumber, vpnAccount, SMSCode, phToken
    fun bandPhone(params: MutableMap<String, String>) {
        val apiService = NetService.getInstances().createHttps(HttpApi::class.java)
        doAsync(HttpReqType.BANDPHONE) {
            apiService.bandPhone(params)
        }
    }
}
