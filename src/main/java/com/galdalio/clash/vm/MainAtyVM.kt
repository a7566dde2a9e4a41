/*
 * Builds the request parameters for the main screen's server calls and hands each call to the
 * async helpers inherited from PublicViewMode, tagged with an HttpReqType value. Most methods read
 * the stored token and phone number from the default MMKV store, combine them with fixed literals
 * into a map, and pass a lambda that calls the matching HttpApi method on a service obtained from
 * NetService. Calls that target one record also send its id as a JSON body next to the map. A
 * Timer repeats the heartbeat request on its own thread between startHeartBeat and stopHeartBeat.
 */
package com.galdalio.clash.vm

import android.os.Build
import com.pelvarel.vpn.common.log.Log
import com.google.gson.Gson
import com.orhanobut.logger.Logger
import com.tencent.mmkv.MMKV
import com.galdalio.clash.act.NewMainActivity
import com.galdalio.clash.base.PublicViewMode
import com.galdalio.clash.entity.CheckLoginRsp
import com.galdalio.clash.entity.Node
import com.galdalio.clash.listener.DownLoadListener
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.NetService
import com.galdalio.clash.net.http.entity.HeartBeatRsp
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.Timer
import java.util.TimerTask

/**
 * The only state held is the heartbeat timer pair; every request method reads storage again on
 * each call, so a token saved after the view model was created is still used.
 */
class MainAtyVM : PublicViewMode() {
    /**
     * Set together in startHeartBeat and cleared together in stopHeartBeat; both are null whenever
     * no heartbeat is scheduled.
     */
    private var heartBeatTimer: Timer? = null
    private var heartBeatTask: TimerTask? = null

    /**
     * Called only from the timer task, so the map is built on the Timer thread rather than the
     * caller's thread.
     */
    private fun heartbeat() {
        val apiService = NetService.getInstances().createHttpsEncodeStr(HttpApi::class.java)
        // If no node is stored, node?.id is null and toString() turns it into the text "null",
        // which is what selectNodeId then carries.
        val node = MMKV.defaultMMKV().decodeParcelable("current_node", Node::class.java)
        val token = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val phoneNumber = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val map = hashMapOf(
            "phToken" to token,
            "phoneNumber" to phoneNumber,
            "channelId" to "2220",
            "plat" to "Android",
            "ver" to "1060",
            "platver" to Build.VERSION.RELEASE,
            "br" to Build.BRAND,
            "selectNodeId" to node?.id.toString(),
            "md" to Build.PRODUCT,
        )

        // The response class is handed to doAsyncEncodeStr along with the lambda; the lambda is
        // only passed here, not run, so the request itself happens wherever the helper runs it.
        doAsyncEncodeStr(
            HttpReqType.HEARTBEAT,
            HeartBeatRsp::class.java
        ) {
            apiService.heartbeat(map)
        }
    }

    /**
     * Pairs a plain createHttps service with doAsync; the heartbeat and checkLogin calls instead
     * pair the encode-string service with doAsyncEncodeStr.
     */
    fun getNoticeInfo() {
        val apiService = NetService.getInstances().createHttps(HttpApi::class.java)
        val userId = MMKV.defaultMMKV().decodeString("user_id", "")!!
        val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val phoneNumber = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val map = mutableMapOf(
            "userId" to userId,
            "phoneNumber" to phoneNumber,
            "phToken" to phToken,
            "osType" to "1"
        )
        doAsync(
            HttpReqType.PHDOWNLOADURL
        ) {
            apiService.getNoticeInfo(map)
        }
    }

    /**
     * Sends the same fields as getNoticeInfo plus actType "Running", and uses its own request tag.
     */
    fun getRunningNoticeInfo() {
        val apiService = NetService.getInstances().createHttps(HttpApi::class.java)
        val userId = MMKV.defaultMMKV().decodeString("user_id", "")!!
        val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val phoneNumber = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val map = mutableMapOf(
            "userId" to userId,
            "phoneNumber" to phoneNumber,
            "phToken" to phToken,
            "actType" to "Running",
            "osType" to "1"
        )
        doAsync(
            HttpReqType.GetRuningNotice
        ) {
            apiService.getRunningNoticeInfo(map)
        }
    }

    fun checkLogin() {
        val apiService = NetService.getInstances().createHttpsEncodeStr(HttpApi::class.java)
        val token = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val phoneNumber = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val map = mutableMapOf(
            "phToken" to token,
            "phoneNumber" to phoneNumber
        )
        doAsyncEncodeStr(
            HttpReqType.CHECK_LOGIN,
            CheckLoginRsp::class.java
        ) {
            apiService.checkLogin(map)
        }
    }


    /**
     * The null check keeps repeated calls from creating a second timer. The first run comes after
     * 100*1000 = 100000 ms (100 s), then every 10*60*1000 = 600000 ms (10 minutes). Timer() starts
     * a non-daemon thread, so the heartbeat keeps going until stopHeartBeat is called.
     */
    fun startHeartBeat() {
        if (heartBeatTimer == null) {
            heartBeatTimer = Timer()
            heartBeatTask = object : TimerTask() {
                override fun run() {
                    Logger.d("心跳")
                    heartbeat()
                }
            }
            heartBeatTimer?.schedule(heartBeatTask, 100*1000, 10*60*1000)
        }

    }

    /**
     * A cancelled java.util.Timer cannot be scheduled again, so nulling it lets the next
     * startHeartBeat build a new one. Calling this while already stopped does nothing, since every
     * step uses a safe call.
     */
    fun stopHeartBeat() {
        heartBeatTimer?.cancel()
        heartBeatTimer = null
        heartBeatTask?.cancel()
        heartBeatTask = null
    }

    fun appCheck() {
        val apiService = NetService.getInstances().createHttpsEncodeStr(HttpApi::class.java)
        val token = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val phoneNumber = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val map = mutableMapOf(
            "phToken" to token,
            "phoneNumber" to phoneNumber,
            "versionNo" to "1060",
            "versionType" to "1",
            "invitationCode" to "2220"
        )
        // map - "phToken" builds a new map without that key, so only the log line omits the token;
        // the request still sends the full map.
        Log.d("appCheck==>" + "${map - "phToken"}")
        doAsync(
            HttpReqType.App_VERION_CHECK
        ) {
            apiService.appCheck(map)
        }
    }

    /**
     * No MMKV values or request tag are involved; the URL and listener go straight to NetService,
     * which reports through the listener.
     */
    fun downLoadFile(url: String, downLoadListener: DownLoadListener) {
        NetService.getInstances().downloadFile(url, downLoadListener)
    }

    //新的获取机场加点
    fun getAirNodes() {
        // The encode-string service is used here, but dispatch goes through doAsync without a
        // response class, unlike heartbeat and checkLogin.
        val apiService = NetService.getInstances().createHttpsEncodeStr(HttpApi::class.java)
        val token = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val phoneNumber = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val map = mutableMapOf(
            "phToken" to token,
            "phoneNumber" to phoneNumber,
            "version" to "1060"
        )
        Log.d("new main getAirportNode")
        doAsync(
            HttpReqType.GET_AIRNODES
        ) {
            apiService.getAirNodes(map)
        }
    }

    fun vipSign() {
        val apiService = NetService.getInstances().createHttpsEncodeStr(HttpApi::class.java)
        val token = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val phoneNumber = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val map = mutableMapOf("phToken" to token, "phoneNumber" to phoneNumber)
        doAsync(
            HttpReqType.VIPSIGN
        ) {
            apiService.vipSign(map)
        }
    }

    /**
     * Asks for the first page with five entries; pageNum and pageSize are fixed, so later pages
     * cannot be requested through this method.
     */
    fun getActivity() {
        val apiService = NetService.getInstances().createHttps(HttpApi::class.java)
        val phoneNumber = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val token = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val map = hashMapOf(
            "phoneNumber" to phoneNumber,
            "phToken" to token,
            "pageNum" to "1",
            "pageSize" to "5",
            "clientTypeArray" to "1",
            "moduleType" to "HOME"
        )
        doAsync(
            HttpReqType.GetActivity
        ) {
            apiService.activity(map)
        }
    }

    fun getUploadParameters() {
        val apiService = NetService.getInstances().createHttps(HttpApi::class.java)
        val phoneNumber = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val token = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val map = hashMapOf(
            "phoneNumber" to phoneNumber,
            "phToken" to token
        )
        doAsync(
            HttpReqType.UploadParameters
        ) {
            apiService.uploadParameters(map)
        }
    }

    fun appStartupStatus() {
        val apiService = NetService.getInstances().createHttpsEncodeStr(HttpApi::class.java)
        val token = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val phoneNumber = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val map = mutableMapOf(
            "phToken" to token,
            "phoneNumber" to phoneNumber
        )
        // As in appCheck, the logged copy leaves out phToken while the request keeps it.
        Log.d("appCheck==>" + "${map - "phToken"}")
        doAsync(
            HttpReqType.AppStartupStatus
        ) {
            apiService.appStartupStatus(map)
        }
    }

    fun appStopStatus(addId: Int) {
        val apiService = NetService.getInstances().createHttpsEncodeStr(HttpApi::class.java)
        val token = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val phoneNumber = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val map = mutableMapOf(
            "phToken" to token,
            "phoneNumber" to phoneNumber
        )
        // Gson turns the map into a JSON object; for addId 42 the body is {"id":42} with the JSON
        // media type, and the credentials travel separately in map.
        val idBody = hashMapOf(
            "id" to addId
        )
        val body: RequestBody = Gson().toJson(idBody).toRequestBody("application/json; charset=utf-8".toMediaType())

        doAsync(
            HttpReqType.AppStopStatus
        ) {
            apiService.appStopStatus(map, body)
        }
    }

    /**
     * Same request shape as appStopStatus, differing only in the API method and the request tag.
     */
    fun appUpStatus(addId: Int) {
        val apiService = NetService.getInstances().createHttpsEncodeStr(HttpApi::class.java)
        val token = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val phoneNumber = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val map = mutableMapOf(
            "phToken" to token,
            "phoneNumber" to phoneNumber
        )
        val idBody = hashMapOf(
            "id" to addId
        )
        val body: RequestBody = Gson().toJson(idBody).toRequestBody("application/json; charset=utf-8".toMediaType())

        doAsync(
            HttpReqType.AppUpStatus
        ) {
            apiService.appUpStatus(map, body)
        }
    }

    fun getSelectNodeInfo() {
        val apiService = NetService.getInstances().createHttps(HttpApi::class.java)
        // Reads nothing from storage; the only input is the fixed literal passed to
        // selectNodeInfo.
        doAsync(HttpReqType.SelectNode) {
            apiService.selectNodeInfo("2220")
        }
    }

    fun getExpensesRecord(page: NewMainActivity.PageInfo) {
        val apiService = NetService.getInstances().createHttps(HttpApi::class.java)
        val phoneNumber = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val token = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        // Unlike the other reads this one has no default, so the !! throws NullPointerException if
        // decodeString returns null.
        val userId = MMKV.defaultMMKV().decodeString("user_id")!!
        // pageno comes from the caller's page object, e.g. page.page = 3 gives "3"; pageSize stays
        // fixed at "5".
        val map = hashMapOf(
            "phoneNumber" to phoneNumber,
            "userId" to userId,
            "phToken" to token,
            "pageno" to "${page.page}",
            "pageSize" to "5"
        )

        // The suppression only silences an IDE inspection on the lambda and has no effect at
        // runtime.
        @Suppress("BlockingMethodInNonBlockingContext")
        doAsync(HttpReqType.EXPENSES_RECORD) {
            apiService.phOrderList(map)
        }
    }

    fun getReport(orderId: Int) {
        val apiService = NetService.getInstances().createHttpsEncodeStr(HttpApi::class.java)
        val token = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val phoneNumber = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val map = mutableMapOf(
            "phToken" to token,
            "phoneNumber" to phoneNumber
        )
        // The order id is sent as the JSON body {"id":<orderId>}, built the same way as in
        // appStopStatus and appUpStatus.
        val idBody = hashMapOf(
            "id" to orderId
        )
        val body: RequestBody = Gson().toJson(idBody).toRequestBody("application/json; charset=utf-8".toMediaType())

        @Suppress("BlockingMethodInNonBlockingContext")
        doAsync(HttpReqType.Report) {
            apiService.getReport(map, body)
        }
    }

    /**
     * Sends only the stored phone number and token through the plain service, with no body.
     */
    fun getLogoutDel() {
        val apiService = NetService.getInstances().createHttps(HttpApi::class.java)
        val phoneNumber = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val token = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val map = hashMapOf(
            "phoneNumber" to phoneNumber, "phToken" to token
        )
        @Suppress("BlockingMethodInNonBlockingContext")
        doAsync(HttpReqType.LogOutDel) {
            apiService.logOutDel(map)
        }
    }
    /**
     * Uses the encode-string service with the two stored credentials, but dispatches through plain
     * doAsync under the ExpiryDays tag.
     */
    fun getExpiryDays() {
        val apiService = NetService.getInstances().createHttpsEncodeStr(HttpApi::class.java)
        val token = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val phoneNumber = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val map = mutableMapOf(
            "phToken" to token,
            "phoneNumber" to phoneNumber
        )
        Log.d("new main getAirportNode")
        doAsync(
            HttpReqType.ExpiryDays
        ){
            apiService.getExpiryDays(map)
        }
    }

}
