/*
 * Sends the two password-reset requests through doAsync. Each answer reaches the screen as
 * Loading, then Success or Failure, tagged PwdSMSCode or ChangeForget.
 */
package com.galdalio.clash.act

import com.galdalio.clash.base.BaseViewMode
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.NetService

/**
 * ViewModel of the forgotten-password screen: the reset code, then the reset itself.
 */
class ForGetPwdVM : BaseViewMode() {

    // 找回密码验证码
    fun phPwdSMSCode(phone: String) {
        val apiService = NetService.getInstances().createHttps(HttpApi::class.java)
        doAsync(HttpReqType.PwdSMSCode) {
            apiService.phPwdSMSCode(mapOf("phoneNumber" to phone))
        }
    }

    // 重置密码
    fun phChangeForget(mobile: String, password: String, passwordConfirm: String, smsCode: String) {
        val apiService = NetService.getInstances().createHttps(HttpApi::class.java)
        // Both password entries and the SMS code are sent exactly as given. No check is made here
        // that the two passwords match.
        val paramsMap = mapOf(
            "phoneNumber" to mobile,
            "password" to password,
            "passwordConfirm" to passwordConfirm,
            "smsCode" to smsCode
        )
        doAsync(HttpReqType.ChangeForget) {
            apiService.phChangeForget(paramsMap)
        }
    }
}
