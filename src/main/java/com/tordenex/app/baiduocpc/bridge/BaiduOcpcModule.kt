/*
 * Exposes Baidu OCPC conversion reporting to React Native by forwarding each bridge call to the
 * BaiduAction SDK and settling the caller's promise. init and logAction are queued on one
 * background thread, so SDK initialization and event logging run in submission order. The setter
 * methods call the SDK directly on the calling thread. logAction is capped per module instance by
 * a shared counter, and getBdVid reads a stored JSON string and never rejects.
 */
package com.tordenex.app.baiduocpc.bridge

import com.baidu.mobads.action.BaiduAction
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.module.annotations.ReactModule
import com.tordenex.app.baiduocpc.NativeBaiduOcpcSpec
import util.readBdVid
import org.json.JSONObject
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * 百度OCPC激活上报 - Android原生实现
 */
@ReactModule(name = BaiduOcpcModule.NAME)
class BaiduOcpcModule(private val reactContext: ReactApplicationContext) :
    NativeBaiduOcpcSpec(reactContext) {

    // 单线程后台执行器，串行执行SDK调用
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "baidu-ocpc-bg").apply { isDaemon = true }
    }

    // 限制单个会话内日志调用次数
    private val logActionCallCount = AtomicInteger(0)
    companion object {
        const val NAME = "BaiduOcpc"
        private const val MAX_LOG_ACTION_CALLS_PER_SESSION = 200 // 单次会话最大日志数
    }

    override fun getName(): String = NAME

    @ReactMethod
    override fun init(actionSetId: String, secretKey: String, promise: Promise) {
        // Queued work runs in order, so logAction calls submitted after init run only once init
        // has finished. A non-numeric actionSetId makes toLong throw NumberFormatException, which
        // rejects the promise.
        executor.execute {
            try {
                BaiduAction.init(reactContext.applicationContext, actionSetId.toLong(), secretKey)
                promise.resolve(null)
            } catch (e: Exception) {
                promise.reject("BAIDU_OCPC_INIT_ERROR", e.message, e)
            }
        }
    }

    @ReactMethod
    override fun logAction(actionType: String, paramsJson: String?, promise: Promise) {
        // 限制单个会话内的日志调用次数
        val callCount = logActionCallCount.incrementAndGet()
        // The counter rises on every call, including failed and capped ones, and is never reset.
        // With the limit of 200, the 201st and later calls resolve without reaching the SDK.
        if (callCount > MAX_LOG_ACTION_CALLS_PER_SESSION) {
            // 已达到限制，静默返回成功
            promise.resolve(null)
            return
        }

        executor.execute {
            try {
                // A malformed paramsJson makes the JSONObject constructor throw JSONException,
                // which rejects with BAIDU_OCPC_LOG_ERROR after the call has already been counted.
                if (paramsJson != null) {
                    // 有参数：使用两参版本
                    BaiduAction.logAction(actionType, JSONObject(paramsJson))
                } else {
                    // 无参：使用单参版本
                    BaiduAction.logAction(actionType)
                }
                promise.resolve(null)
            } catch (e: Exception) {
                promise.reject("BAIDU_OCPC_LOG_ERROR", e.message, e)
            }
        }
    }

    @ReactMethod
    override fun setPrivacyStatus(status: String, promise: Promise) {
        try {
            // Only the exact strings agree and disagree map to 1 and -1. Any other value,
            // including a different casing, becomes 0.
            val code = when (status) {
                "agree" -> 1
                "disagree" -> -1
                else -> 0
            }
            BaiduAction.setPrivacyStatus(code)
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("BAIDU_OCPC_ERROR", e.message, e)
        }
    }

    @ReactMethod
    override fun setPrintLog(enabled: Boolean, promise: Promise) {
        try {
            BaiduAction.setPrintLog(enabled)
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("BAIDU_OCPC_ERROR", e.message, e)
        }
    }

    @ReactMethod
    override fun setActivateInterval(interval: Double, promise: Promise) {
        try {
            // toInt truncates toward zero, so 2.9 becomes 2 and -0.5 becomes 0.
            BaiduAction.setActivateInterval(reactContext.applicationContext, interval.toInt())
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("BAIDU_OCPC_ERROR", e.message, e)
        }
    }

    @ReactMethod
    override fun setOaid(oaid: String, promise: Promise) {
        try {
            BaiduAction.setOaid(oaid)
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("BAIDU_OCPC_ERROR", e.message, e)
        }
    }

    @ReactMethod
    override fun onRequestPermissionsResult(
        requestCode: Double,
        permissions: ReadableArray,
        grantResults: ReadableArray,
        promise: Promise
    ) {
        // The arguments are not read, and the promise resolves with null.
        try {
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("BAIDU_OCPC_ERROR", e.message, e)
        }
    }

    @ReactMethod
    override fun getBdVid(promise: Promise) {
        try {
            // A null result fails the non-null assertion. Like unparsable JSON, this lands in the
            // catch and resolves an empty string, so callers never see a rejection. A missing
            // bd_vid key also yields an empty string.
            val raw = readBdVid(reactContext.applicationContext)!!
            if (raw.isNotEmpty()) {
                promise.resolve(JSONObject(raw).optString("bd_vid", ""))
            } else {
                promise.resolve("")
            }
        } catch (e: Exception) {
            promise.resolve("")
        }
    }
}
