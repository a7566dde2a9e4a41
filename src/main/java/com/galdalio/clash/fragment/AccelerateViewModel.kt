/*
 * Builds requests to HttpApi and runs each through the inherited doAsync, tagged with an
 * HttpReqType. Most methods read ph_token and remember_username from the default MMKV store and
 * put them in a string map. The map is then passed to an HttpApi call inside the doAsync block.
 * appStopStatus and appUpStatus also send a JSON body holding an id, and getExpensesRecord adds
 * user and paging fields. No state is kept between calls, since every method creates its own
 * HttpApi from NetService.instances.
 */
package com.galdalio.clash.fragment

import com.pelvarel.vpn.common.log.Log
import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import com.galdalio.clash.act.ExpensesRecordActivity
import com.galdalio.clash.base.PublicViewMode
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.NetService
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class AccelerateViewModel : PublicViewMode() {

    fun getNodes() {
        val api =
            NetService.instances.createHttpsEncodeStr(HttpApi::class.java)

        val phToken = MMKV.defaultMMKV().decodeString("ph_token")
        val phoneNumber = MMKV.defaultMMKV().decodeString("remember_username")

        val map = mutableMapOf<String, String?>()
        map["phToken"] = phToken
        map["phoneNumber"] = phoneNumber
    }

    fun getAirNodes() {
        val api =
            NetService.instances.createHttpsEncodeStr(HttpApi::class.java)

        // With "" as the default, MMKV returns an empty string for a missing key, so the !! does
        // not throw and the request carries empty credentials instead.
        val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val phoneNumber = MMKV.defaultMMKV().decodeString("remember_username", "")!!

        val map = mutableMapOf<String, String>()
        map["phToken"] = phToken
        map["phoneNumber"] = phoneNumber
        Log.d("acc getAirportNode")
        doAsync(
            block = {
                api.GetAirNodesRequest(map)
            },
            requestType = HttpReqType.GET_AIRNODES
        )
    }

    fun appCheck() {
        val api =
            NetService.instances.createHttpsEncodeStr(HttpApi::class.java)

        val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val phoneNumber = MMKV.defaultMMKV().decodeString("remember_username", "")!!

        val map = mutableMapOf<String, String>()
        map["phToken"] = phToken
        map["phoneNumber"] = phoneNumber
        // versionNo and versionType are fixed strings sent alongside the credentials.
        map["versionNo"] = "1060"
        map["versionType"] = "1"

        // filterKeys leaves phToken out, so only phoneNumber, versionNo and versionType reach the
        // log.
        Log.d("appCheck==>${map.filterKeys { it != "phToken" }}")
        doAsync(
            block = {
                api.AppCheckRequest(map)
            }, requestType = HttpReqType.App_VERION_CHECK
        )
    }

    fun appStartupStatus() {
        val api =
            NetService.instances.createHttpsEncodeStr(HttpApi::class.java)

        val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val phoneNumber = MMKV.defaultMMKV().decodeString("remember_username", "")!!

        val map = mutableMapOf<String, String>()
        map["phToken"] = phToken
        map["phoneNumber"] = phoneNumber

        // The same filter applies here, so only phoneNumber is logged.
        Log.d("appCheck==>${map.filterKeys { it != "phToken" }}")
        doAsync(
            block = {
                api.AppStartupStatusRequest(map)
            }, requestType = HttpReqType.AppStartupStatus
        )
    }

    fun appStopStatus(addId: Int) {
        val api =
            NetService.instances.createHttpsEncodeStr(HttpApi::class.java)

        val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val phoneNumber = MMKV.defaultMMKV().decodeString("remember_username", "")!!

        val map = mutableMapOf<String, String>()
        map["phToken"] = phToken
        map["phoneNumber"] = phoneNumber
        // The credentials travel in the map while the id goes in the body; for addId = 42, Gson
        // produces {"id":42}.
        val jsonParams: MutableMap<String, Int> = java.util.HashMap()

        jsonParams["id"] = addId

        val paramsString: String = Gson().toJson(jsonParams)
        // The body is sent as JSON encoded in UTF-8.
        val body: RequestBody = paramsString.toRequestBody("application/json; charset=utf-8".toMediaType()
        )

        doAsync(
            block = {
                api.AppStopStatusRequest(map, body)
            }, requestType = HttpReqType.AppStopStatus
        )
    }

    fun appUpStatus(addId: Int) {
        val api =
            NetService.instances.createHttpsEncodeStr(HttpApi::class.java)

        val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val phoneNumber = MMKV.defaultMMKV().decodeString("remember_username", "")!!

        val map = mutableMapOf<String, String>()
        map["phToken"] = phToken
        map["phoneNumber"] = phoneNumber
        // The body has the same layout as in appStopStatus; only the HttpApi method and the
        // HttpReqType differ.
        val jsonParams: MutableMap<String, Int> = java.util.HashMap()

        jsonParams["id"] = addId

        val paramsString: String = Gson().toJson(jsonParams)
        val body: RequestBody = paramsString.toRequestBody("application/json; charset=utf-8"
            .toMediaType()
        )

        doAsync(
            block = {
                api.AppUpStatusRequest(map, body)
            }, requestType = HttpReqType.AppUpStatus
        )
    }

    fun getExpensesRecord(page: ExpensesRecordActivity.PageInfo) {

        val api =
            NetService.instances.createHttps(HttpApi::class.java)

        val phoneNumber = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        // There is no default here, so if user_id was never stored, the !! throws
        // NullPointerException before any request is made.
        val userId = MMKV.defaultMMKV().decodeString("user_id")!!

        // Only pageno changes between calls, taken from page.page; pageSize is always "5".
        val map: HashMap<String, String> =
            hashMapOf(
                "phoneNumber" to phoneNumber,
                "userId" to userId,
                "phToken" to phToken,
                "pageno" to page.page.toString(),
                "pageSize" to "5"
            )

        doAsync(block = {
            api.phOrderList(map)
        }, requestType = HttpReqType.EXPENSES_RECORD)
    }

    /**
     * No MMKV values or map are sent, only a fixed argument to selectNodeInfo.
     */
    fun getSelectNodeInfo() {
        val apiService =
            NetService.instances.createHttps(HttpApi::class.java)

        doAsync(
            block = {
                apiService.selectNodeInfo("2220")
            },
            requestType = HttpReqType.SelectNode
        )
    }
}
