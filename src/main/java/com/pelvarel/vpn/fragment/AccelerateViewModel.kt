/*
 * Downloads a Clash-style subscription on the calling thread, because OkHttp's execute blocks, and
 * turns it into node beans. get_Node_Other first needs a subscription-userinfo header and parses
 * its traffic and expiry fields, but only logs them. It then reads the body as YAML and converts
 * each entry of its proxies list into a ClashNodebBean for listener.suc. Only a bad status or a
 * missing header reaches listener.failed; other failures end without any callback.
 */
package com.pelvarel.vpn.fragment

import com.galdalio.clash.base.BaseViewMode
import com.pelvarel.vpn.common.log.Log
import com.galdalio.clash.entity.ClashNodebBean
import com.galdalio.clash.listener.AsyncCallBackListener
import com.google.gson.Gson
import java.math.BigDecimal
import okhttp3.OkHttpClient
import okhttp3.Request
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor

class AccelerateViewModel : BaseViewMode() {

    fun get_Node_Other(url: String, listener: AsyncCallBackListener) {
        try {
            Log.d("get_Node_Other start")
            val okHttpClient = OkHttpClient()
            val request = Request.Builder()
                .url(url)
                .header("User-Agent","ClashforWindows/0.19.23")
                .build()
            // use closes the response when the block ends, so the body must be read inside it.
            okHttpClient.newCall(request).execute().use {
                // 获取订阅链接信息
                val headers = it.headers
                var upload = 0L
                var download = 0L
                var total = 0L
                var expire = 0L
                // An unsuccessful response, or one without subscription-userinfo, is passed to
                // listener.failed.
                if(it.isSuccessful && headers["subscription-userinfo"] != null){

                    val subInfo = headers["subscription-userinfo"]
                    if(it.isSuccessful && subInfo != null){
                        val array = subInfo.split(";")
                        for (str in array){
                            // each entry is "key=value"
                            val kv = str.split("=")
                            // Keys are matched with contains, so an entry such as ' download=2048'
                            // still matches despite the space after a semicolon. An entry without
                            // '=' makes kv[1] throw, and the outer catch only logs it.
                            if(kv[0].contains("upload") && kv[1].length > 0){
                                // longValueExact throws on a fractional or out-of-range value such
                                // as '1.5', which ends the whole call in the catch.
                                upload = BigDecimal(kv[1]).longValueExact()
                            } else if(kv[0].contains("download") && kv[1].length > 0){
                                download = BigDecimal(kv[1]).longValueExact()
                            } else if(kv[0].contains("total") && kv[1].length > 0){
                                total = BigDecimal(kv[1]).longValueExact()
                            } else if(kv[0].contains("expire") && kv[1].length > 0){
                                // expire may be fractional and is scaled by 1000 then truncated,
                                // e.g. '12.5' gives 12500.
                                expire = (kv[1].toDouble() * 1000).toLong()
                            }
                        }
                        // These four values are only logged; none of them is passed to the
                        // listener.
                        Log.d("upload==>$upload, download==>$download, total==>$total, expire==>$expire")
                    } else{
                        listener.failed(it)
                        return
                    }
                }  else{
                    // 请求失败或无订阅链接，回调失败
                    listener.failed(it)
                    return
                }

                // A null body returns without calling either listener method.
                val yamlText = it.body?.string() ?: return
                // SafeConstructor builds only standard Java types, and a top level that is not a
                // mapping fails this cast and lands in the catch.
                val map = Yaml(SafeConstructor(LoaderOptions())).load<Any>(yamlText) as Map<*, *>
                // A missing proxies key returns silently, with no callback.
                val proxies = (map["proxies"] ?: return) as ArrayList<Map<String, Any>>
                val gson = Gson()
                val proxyBeans: MutableList<ClashNodebBean> = ArrayList()
                for (i in proxies.indices) {
                    val proxy = proxies[i]
                    // Each proxy map is sent through JSON so that Gson can map its YAML keys onto
                    // the ClashNodebBean fields.
                    val json = gson.toJson(proxy)

                    val proxyBean = gson.fromJson(
                        json,
                        ClashNodebBean::class.java
                    )
                    proxyBeans.add(proxyBean)
                }

                listener.suc(proxyBeans)
            }

        } catch (e: Exception) {
            // Every exception here, including network and parse errors, is logged and swallowed,
            // so the listener hears nothing.
            e.printStackTrace()
            Log.d("e==>" + e.localizedMessage)
        }
    }

}
