/*
 * Builds a password-change request from the given phone number, the new and old passwords and the
 * "ph_token" value stored in MMKV. It then runs the HTTP call through doAsync tagged CHANGE_PWD,
 * the tag the activity checks when a success arrives.
 */
package com.galdalio.clash.act

import com.galdalio.clash.base.BaseViewMode
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.NetService
import com.tencent.mmkv.MMKV

class ChangePwdViewModel : BaseViewMode() {

    // 修改注册密码
    fun changePwd(userName: String, newPwd: String, oldPwd: String) {
        val authApi = NetService.getInstances().createHttps(HttpApi::class.java)
        val phToken: String = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val paramsMap = mutableMapOf(
            "phoneNumber" to userName,
            "newPassword" to newPwd, // 新密码
            "oldPassword" to oldPwd, // 老密码
            "phToken" to phToken,
            "osType" to "android"
        )
        doAsync(HttpReqType.CHANGE_PWD) {
            authApi.changePwd(paramsMap)
        }
    }
}
