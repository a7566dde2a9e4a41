/*
 * Sends the main screen's server requests and keeps a repeating heartbeat running. Most request
 * methods follow the same path. They read the saved token and phone number from the default MMKV
 * store and build a map of string fields. They then pass an HttpApi call to doAsync or
 * doAsyncEncodeStr from BaseViewMode, tagged with an HttpReqType. No method returns a result, so
 * callers must get responses through whatever BaseViewMode does with that tag. startHeartBeat and
 * stopHeartBeat share one Timer field that drives the private heartbeat call.
 */
package com.pelvarel.vpn.vm

import android.os.Build
import android.text.format.DateUtils
import android.util.Log
import com.galdalio.clash.base.BaseViewMode
import com.galdalio.clash.entity.CheckLoginRsp
import com.galdalio.clash.entity.Node
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.NetService
import com.galdalio.clash.net.http.entity.HeartBeatRsp
import com.galdalio.clash.listener.DownLoadListener
import com.orhanobut.logger.Logger
import com.tencent.mmkv.MMKV
import java.util.Timer
import java.util.TimerTask

class MainAtyVM : BaseViewMode() {

    /**
     * The Timer is null before the first startHeartBeat and after stopHeartBeat. Between those
     * calls, every startHeartBeat reuses the same instance.
     */
    private var heartBeatTimer: Timer? = null

    /**
     * Runs on the Timer's own thread, not the thread that called startHeartBeat. It rereads MMKV
     * on every tick, so a changed token or node is picked up at the next beat.
     */
    private fun heartbeat() {
        val api = NetService.getInstances().createHttpsEncodeStr(HttpApi::class.java)
        // If no current_node is saved, node is null and node?.id.toString() turns into the text
        // "null" for selectNodeId.
        val node = MMKV.defaultMMKV().decodeParcelable("current_node", Node::class.java)
        // A missing key falls back to the "" default, so the field is sent empty rather than left
        // out of the map.
        val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val remember_username = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val map = hashMapOf<String, String>(
            "phToken" to phToken,
            "phoneNumber" to remember_username,
            "channelId" to "1000",
            "plat" to "Android",
            "ver" to "1007",
            "platver" to Build.VERSION.RELEASE,
            "br" to Build.BRAND,
            "selectNodeId" to node?.id.toString(),
            "md" to Build.PRODUCT,
        )
        // Unlike the doAsync calls, this passes a response class (HeartBeatRsp) along with the
        // request tag.
        doAsyncEncodeStr(HttpReqType.HEARTBEAT, HeartBeatRsp::class.java) {
            api.heartbeat(map)
        }
    }

    fun getNoticeInfo() {
        val api = NetService.getInstances().createHttps(HttpApi::class.java)
        val userId = MMKV.defaultMMKV().decodeString("user_id", "")!!
        val token = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val remember_username = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val map = mutableMapOf<String, String>(
            "userId" to userId,
            "phoneNumber" to remember_username,
            "phToken" to token,
            "osType" to "1"
        )
        // getNoticeInfo and getRunningNoticeInfo both call noticeAndUpdate. The only differences
        // are the actType "Running" field and the HttpReqType tag, which is how their results are
        // told apart.
        doAsync(HttpReqType.PHDOWNLOADURL) {
            api.noticeAndUpdate(map)
        }
    }

    fun getRunningNoticeInfo() {
        val api = NetService.getInstances().createHttps(HttpApi::class.java)
        val userId = MMKV.defaultMMKV().decodeString("user_id", "")!!
        val token = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val remember_username = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val map = mutableMapOf<String, String>(
            "userId" to userId,
            "phoneNumber" to remember_username,
            "phToken" to token,
            "actType" to "Running",
            "osType" to "1"
        )
        doAsync(HttpReqType.GetRuningNotice) {
            api.noticeAndUpdate(map)
        }
    }

    fun checkLogin() {
        val api = NetService.getInstances().createHttpsEncodeStr(HttpApi::class.java)
        val token = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val remember_username = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val map = mutableMapOf(
            "phToken" to token,
            "phoneNumber" to remember_username
        )
        doAsyncEncodeStr(HttpReqType.CHECK_LOGIN, CheckLoginRsp::class.java) {
            api.checkLogin(map)
        }
    }

    fun startHeartBeat() {
        (heartBeatTimer ?: Timer().also { heartBeatTimer = it }).schedule(object : TimerTask() {
            override fun run() {
                Logger.d("心跳")
                heartbeat()
            }
        }, DateUtils.SECOND_IN_MILLIS * 100, DateUtils.MINUTE_IN_MILLIS * 10)
    }

    fun stopHeartBeat() {
        // A cancelled java.util.Timer rejects new tasks, so it is dropped and the next
        // startHeartBeat makes a new one.
        heartBeatTimer?.cancel()
        heartBeatTimer = null
    }

    /*最新版本检测接口*/
    fun appCheck() {
        val api = NetService.getInstances().createHttpsEncodeStr(HttpApi::class.java)
        val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val remember_username = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val map = mutableMapOf(
            "phToken" to phToken,
            "phoneNumber" to remember_username,
            "versionNo" to "1007",
            "versionType" to "1",
            "invitationCode" to "1000"
        )
        // map - "phToken" builds a new map without that key, so the token stays out of the log.
        // The request below still sends the full map.
        Log.d("MainAtyVM", "appCheck==>${map - "phToken"}")
        doAsync(HttpReqType.App_VERION_CHECK) {
            api.appUpgrade(map)
        }
    }

    /**
     * 下载最新版本
     */
    fun downLoadFile(url: String, downLoadListener: DownLoadListener) {
        // Progress and the outcome are reported only through downLoadListener. Nothing goes
        // through an HttpReqType tag here.
        NetService.getInstances().downloadFile(url, downLoadListener)
    }


    //获取机场列表的新接口
    fun getAirNodes() {
        val api = NetService.getInstances().createHttpsEncodeStr(HttpApi::class.java)
        val token = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val remember_username = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val map = mutableMapOf(
            "phToken" to token,
            "phoneNumber" to remember_username
        )
        Log.d("MainAtyVM", "new main getAirportNode")
        // The map is built for the createHttpsEncodeStr client, yet the call goes through plain
        // doAsync, with no response class given.
        doAsync(HttpReqType.GET_AIRNODES) {
            api.getAirportNode(map)
        }
    }

    //VIP签到
    fun vipSign() {
        val api = NetService.getInstances().createHttpsEncodeStr(HttpApi::class.java)
        val token = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val remember_username = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val map = mutableMapOf(
            "phToken" to token,
            "phoneNumber" to remember_username
        )
        doAsync(HttpReqType.VIPSIGN) {
            api.VipSign(map)
        }
    }

    fun getActivity() {
        val api = NetService.getInstances().createHttps(HttpApi::class.java)
        val remember_username = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val token = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        // Asks for the first page of five entries, limited to moduleType HOME and clientTypeArray
        // 1.
        val map = hashMapOf<String, String>(
            "phoneNumber" to remember_username,
            "phToken" to token,
            "pageNum" to "1",
            "pageSize" to "5",
            "clientTypeArray" to "1",
            "moduleType" to "HOME"
        )
        doAsync(HttpReqType.GetActivity) {
            api.getActivity(map)
        }
    }

    fun getUploadParameters() {
        val api = NetService.getInstances().createHttps(HttpApi::class.java)
        val remember_username = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val token = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val map = hashMapOf<String, String>(
            "phoneNumber" to remember_username,
            "phToken" to token
        )
        // Sends only the phone number and token. Whatever parameters come back reach the caller
        // through the UploadParameters tag.
        doAsync(HttpReqType.UploadParameters) {
            api.getUploadParameters(map)
        }
    }

}
