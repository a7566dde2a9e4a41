/*
 * Builds the query for the activity list and sends it as an asynchronous GetActivity request, with
 * the stored phone number and token from the default MMKV store as credentials. Both methods ask
 * for five items per page with client type 1; one takes its page from a PageInfo, the other always
 * asks for page 1 and adds a home module type.
 */
package com.pelvarel.vpn.act

import com.galdalio.clash.base.BaseViewMode
import com.galdalio.clash.entity.PageInfo
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.NetService
import com.tencent.mmkv.MMKV

class ActivityAtyVM: BaseViewMode() {
    fun getActivity(mPageInfo: PageInfo) {
        val apis = NetService.instances.createHttps(HttpApi::class.java)
        // A missing key decodes to the empty-string default, so these values are sent empty rather
        // than left out.
        val userName = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val token = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val hashMap: HashMap<String, String> = hashMapOf(
            Pair("phoneNumber", userName),
            Pair("phToken", token),
            Pair("pageNum", mPageInfo.page.toString()),
            Pair("pageSize", "5"),
            Pair("clientTypeArray", "1")
        )
        doAsync(HttpReqType.GetActivity) {
            apis.getActivity(hashMap)
        }
    }

    // First page of activities for the home module
    fun getActivity() {
        val apis = NetService.instances.createHttps(HttpApi::class.java)
        val userName = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val token = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val hashMap: HashMap<String, String> = hashMapOf(
            Pair("phoneNumber", userName),
            Pair("phToken", token),
            Pair("pageNum", "1"),
            Pair("pageSize", "5"),
            Pair("clientTypeArray", "1"),
            Pair("moduleType", "home")
        )
        doAsync(HttpReqType.GetActivity) {
            apis.getActivity(hashMap)
        }
    }

}
