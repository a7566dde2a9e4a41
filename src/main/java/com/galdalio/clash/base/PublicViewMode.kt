/*
 * Fetches host lists and customer-service addresses from fixed base URLs, each inside the
 * inherited doAsyncNoNeedReturn tagged HttpReqType.GET_HOST. The three host methods share one
 * path: fetch an encrypted string, decrypt it with AESUtil, split on "+", then store the first
 * entry as "first_host" and the whole set as "router_host" in the default MMKV store. Because they
 * write the same keys, whichever call finishes last decides the stored hosts. The other three
 * methods hand the raw response body to an AsyncBodyCallback. Every method catches any exception,
 * prints it and reports err(), with no retry.
 */
package com.galdalio.clash.base

import android.util.Log
import com.tencent.mmkv.MMKV
import com.galdalio.clash.listener.AsyncBodyCallback
import com.galdalio.clash.listener.AsyncCallback
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.NetService
import com.galdalio.clash.util.AESUtil

open class PublicViewMode: BaseViewMode() {

    /**
     * For example, a decrypted "a+b+a" stores "a" as first_host and the set {a, b} as router_host,
     * so duplicates and order are lost. An empty response skips both writes but still calls suc(),
     * so success does not guarantee that hosts were saved.
     */
    fun getHost(callback: AsyncCallback) {
        val publicApi: HttpApi = NetService.getInstances().createFreeBaseUrl("https://hosts.example/")
        doAsyncNoNeedReturn(reqType = HttpReqType.GET_HOST) {
            try {
                val result = publicApi.getHost()
                result.takeIf { it.isNotEmpty() }?.let {
                    // If decrypt returns null, the !! throws, and the catch reports err() instead
                    // of suc().
                    val hosts = AESUtil.decrypt(it)!!
                    val list = hosts.split("+")
                    // A decrypted string with no "+" gives a one-element list, so that value
                    // becomes both first_host and the only router_host entry.
                    if (list.isNotEmpty()) {
                        MMKV.defaultMMKV().encode("first_host", list.get(0),)
                        MMKV.defaultMMKV().encode("router_host", list.toSet(),)
                    }
                }
                callback.suc()
            }catch (e: Exception){
                e.printStackTrace()
                callback.err()
            }
        }
    }
    /**
     * Same decrypt-and-store path as getHost, from a different source, overwriting the same MMKV
     * keys.
     */
    fun getHostByGithub(callback: AsyncCallback) {
        val publicApi: HttpApi = NetService.getInstances().createFreeBaseUrl("https://raw.githubusercontent.com/")
        doAsyncNoNeedReturn(reqType = HttpReqType.GET_HOST) {
            try {
                val result = publicApi.getHostGithub()
                result.takeIf { it.isNotEmpty() }?.let {
                    val hosts = AESUtil.decrypt(it)!!
                    val list = hosts.split("+")
                    if (list.isNotEmpty()) {
                        MMKV.defaultMMKV().encode("first_host", list.get(0),)
                        MMKV.defaultMMKV().encode("router_host", list.toSet(),)
                    }
                }
                callback.suc()
            }catch (e: Exception){
                e.printStackTrace()
                callback.err()
            }
        }
    }

    /**
     * Same decrypt-and-store path again, sharing the base URL used by getCustomServiceNetS3.
     */
    fun getHostByAWS(callback: AsyncCallback) {
        val publicApi: HttpApi = NetService.getInstances().createFreeBaseUrl("https://bucket.example/")
        doAsyncNoNeedReturn(reqType = HttpReqType.GET_HOST) {
            try {
                val result = publicApi.getHostAWS()
                result.takeIf { it.isNotEmpty() }?.let {
                    val hosts = AESUtil.decrypt(it)!!
                    val list = hosts.split("+")
                    if (list.isNotEmpty()) {
                        MMKV.defaultMMKV().encode("first_host", list.get(0),)
                        MMKV.defaultMMKV().encode("router_host", list.toSet(),)
                    }
                }
                callback.suc()
            }catch (e: Exception){
                e.printStackTrace()
                callback.err()
            }
        }
    }

    /**
     * The body is passed through unparsed and not stored.
     */
    fun getLocalHost(callback: AsyncBodyCallback) {
        val publicApi: HttpApi = NetService.getInstances().createFreeBaseUrl("https://api.example//oss/kf/")
        doAsyncNoNeedReturn(reqType = HttpReqType.GET_HOST) {
            try {
                val body = publicApi.getLocalKefuHost()
                callback.suc(body)
            }catch (e: Exception){
                e.printStackTrace()
                callback.err()
            }
        }
    }

    fun getCustomServiceNet(callback: AsyncBodyCallback) {
        val publicApi: HttpApi = NetService.getInstances().createFreeBaseUrl("https://kf.example/kf/")
        doAsyncNoNeedReturn(reqType = HttpReqType.GET_HOST) {
            try {
                val body = publicApi.getKklNetHost()
                // The full body is logged before it is handed to the callback.
                Log.i("getCustomServiceHost", "Kf host::$body")
                callback.suc(body)
            }catch (e: Exception){
                e.printStackTrace()
                callback.err()
            }
        }
    }

    /**
     * Same as getCustomServiceNet but reads from the bucket base URL, logging under the same tag.
     */
    fun getCustomServiceNetS3(callback: AsyncBodyCallback) {
        val publicApi: HttpApi = NetService.getInstances().createFreeBaseUrl("https://bucket.example/")
        doAsyncNoNeedReturn(reqType = HttpReqType.GET_HOST) {
            try {
                val body = publicApi.getKklNetS3()
                Log.i("getCustomServiceHost", "Kf host::$body")
                callback.suc(body)
            }catch (e: Exception){
                e.printStackTrace()
                callback.err()
            }
        }
    }

}
