/*
 * Sends recharge, payment and login-check requests for the recharge screen. Each method builds a
 * string map of parameters, creates an HttpApi through the NetService singleton, and passes a
 * lambda that makes the matching API call to the inherited doAsync along with an HttpReqType.
 * Apart from the first two methods, which take the phone number and token from the caller, each
 * method reads them from default MMKV storage under "remember_username" and "ph_token", so those
 * values must be stored before these methods are called. checkLogin alone goes through the
 * EncodeStr variants of both the API factory and doAsync.
 */
package com.galdalio.clash.fragment.recharge

import android.util.Log
import com.galdalio.clash.base.BaseViewMode
import com.galdalio.clash.entity.CheckLoginRsp
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.NetService
import com.galdalio.clash.net.http.entity.Grade
import com.galdalio.clash.net.http.entity.Trade
import com.google.gson.Gson
import com.orhanobut.logger.Logger
import com.tencent.mmkv.MMKV
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

class RechargeViewModel : BaseViewMode() {
    /**
     * 获取点卡信息
     */
    fun getPointCardSurplus(userName: String, phToken: String) {
        Logger.d("获取点卡信息")
        // The caller passes the phone number as userName; it is sent under the "phoneNumber" key,
        // as in every other request here.
        val map: Map<String, String> = hashMapOf("phoneNumber" to userName, "phToken" to phToken)
        val api = NetService.getInstances().createHttps(HttpApi::class.java)
        doAsync(HttpReqType.GET_POINTCARD_SURPLUS) { api.getPointCardSurplus(map) }

    }

    /**
     * 获取充值续费信息
     */
    fun getPhRechargeInfo(userName: String, phToken: String, userId: String) {
        Logger.d("获取充值续费信息")
        val map: Map<String, String> = hashMapOf("phoneNumber" to userName, "userId" to userId, "phToken" to phToken)
        val api = NetService.getInstances().createHttps(HttpApi::class.java)
        doAsync(HttpReqType.GET_RECHARGE_INFO) { api.phRechargeInfo(map) }
    }

    /**
     * 支付
     */
    fun pay(
        payType: String,
        grade: Grade,
        point: String
    ) {
        Logger.d("支付")
        val userName = MMKV.defaultMMKV()?.decodeString("remember_username", "")!!
        val phToken = MMKV.defaultMMKV()?.decodeString("ph_token", "")!!
        // No default is given for user_id, unlike the two lines above. The !! throws
        // NullPointerException whenever the result is null, for example when no default MMKV
        // instance exists.
        val userId = MMKV.defaultMMKV()?.decodeString("user_id")!!

        // pay types "1" and "2" never use a point card
        val actualPointCardRate = when (payType) {
            "1", "2" -> "0"
            else -> point
        }

        // Every value is sent as a string. For example, a grade with amount 30 and days 30 gives
        // totalFee "30" and rechargeDays "30". With payType "3" and point "5", pointCard is "5";
        // with payType "1", pointCard is "0" whatever point is. terminalType is always the literal
        // "2".
        val map: Map<String, String> = hashMapOf(
            "phoneNumber" to userName,
            "userId" to userId,
            "phToken" to phToken,
            "totalFee" to (grade.amount.toString()),
            "rechargeDays" to (grade.days.toString()),
            "payType" to payType,
            "pointCard" to actualPointCardRate,
            "terminalType" to "2"
        )
        val api = NetService.getInstances().createHttps(HttpApi::class.java)
        doAsync(HttpReqType.PAY) { api.phPay(map) }
    }


    /**
     * 统一支付
     */
    fun orderPayment(
        params: Trade,
        payModel: Int,
        payType: Int,
        payParam: String
    ) {
        Log.i("RechargeViewModel", "params:$params")
        Log.i("payType", "payType:${payType}")
        val userName = MMKV.defaultMMKV()?.decodeString("remember_username", "")!!
        // A null totalFee or outTradeNo in the Trade is sent as an empty string rather than
        // failing. payModel and payType are sent as decimal strings, so payType 3 becomes "3".
        val map: HashMap<String, String> = hashMapOf(
            "phoneNumber" to userName,
            "totalFee" to (params.totalFee ?: ""),
            "outTradeNo" to (params.outTradeNo ?: ""),
            "payModel" to payModel.toString(),
            "payType" to payType.toString(),
            "payParam" to payParam
        )
        val api = NetService.getInstances().createHttps(HttpApi::class.java)
        doAsync(HttpReqType.unionPay) { api.orderPayment(map) }
    }

    /**
     * 检查登录状态
     */
    fun checkLogin() {
        val api = NetService.getInstances().createHttpsEncodeStr(HttpApi::class.java)
        val token = MMKV.defaultMMKV()?.decodeString("ph_token", "")
        val userName = MMKV.defaultMMKV()?.decodeString("remember_username", "")
        // The !! makes a null token or user name throw before any request is built.
        val map: MutableMap<String, String> = mutableMapOf("phToken" to token!!, "phoneNumber" to userName!!)
        // CheckLoginRsp::class.java is passed to doAsyncEncodeStr together with the request type.
        doAsyncEncodeStr(HttpReqType.CHECK_LOGIN, CheckLoginRsp::class.java) { api.checkLogin(map) }
    }

    fun getPayClientSecret(productID: Int) {
        val api = NetService.getInstances().createHttps(HttpApi::class.java)
        val token = MMKV.defaultMMKV()?.decodeString("ph_token", "")
        val userName = MMKV.defaultMMKV()?.decodeString("remember_username", "")
        val map: MutableMap<String, String> = hashMapOf("phoneNumber" to userName!!, "phToken" to token!!)
        // The product id does not go in the string map. It goes in a separate JSON body, and
        // because the map holds an Int, Gson writes it as a number: productID 7 gives {"id":7}.
        val bodyMap: Map<String, Any> = hashMapOf("id" to productID)

        val json = Gson().toJson(bodyMap)
        val mediaType = "application/json; charset=utf-8".toMediaType()
        val body = json.toRequestBody(mediaType)
        doAsync(HttpReqType.StripeType) { api.getPayClientSecret(map, body) }
    }

    /** As getPayClientSecret, for a WeChat payment taken through the same card service. */
    fun getWeChatPayClientSecret(productID: Int) {
        val api = NetService.getInstances().createHttps(HttpApi::class.java)
        // defaultMMKV() is called here without ?., so only the decoded strings are checked by !!.
        val token = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val userName = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val map: MutableMap<String, String> = hashMapOf("phoneNumber" to userName, "phToken" to token)
        // The body is the same JSON as in getPayClientSecret, built in one expression, for example
        // {"id":7} for productID 7.
        val body = Gson().toJson(hashMapOf("id" to productID)).toRequestBody("application/json; charset=utf-8".toMediaType())
        doAsync(HttpReqType.StripeWeChat) { api.getWeChatPayClientSecret(map, body) }
    }

    /**
     * 获取 Google 支付商品
     */
    fun getGooglePayCommodity() {
        val api = NetService.getInstances().createHttps(HttpApi::class.java)
        val token = MMKV.defaultMMKV()?.decodeString("ph_token", "")
        val userName = MMKV.defaultMMKV()?.decodeString("remember_username", "")
        val map: MutableMap<String, String> = hashMapOf("phoneNumber" to userName!!, "phToken" to token!!)
        doAsync(HttpReqType.GpcType) { api.getGooglePayCommodity(map) }
    }

    /**
     * 获取商品订单
     */
    fun getGooglePayOrder(goodsId: Int, deviceId: String) {
        val api = NetService.getInstances().createHttps(HttpApi::class.java)
        val token = MMKV.defaultMMKV()?.decodeString("ph_token", "")
        val userName = MMKV.defaultMMKV()?.decodeString("remember_username", "")
        // deviceId is added to the string map alongside the stored credentials.
        val map: MutableMap<String, String> = hashMapOf("phoneNumber" to userName!!, "phToken" to token!!, "deviceId" to deviceId)
        // goodsId is kept as an Int in its own map and passed straight to the API, without the
        // Gson and RequestBody step used by getPayClientSecret.
        val bodyMap = hashMapOf("goodsId" to goodsId)
        doAsync(HttpReqType.GpcOrder) { api.getGooglePayOrder(map, bodyMap) }
    }

    /**
     * google支付成功回调
     */
    fun getGooglePayVerify(productPurchase: String, sku: String) {
        val api = NetService.getInstances().createHttps(HttpApi::class.java)
        val token = MMKV.defaultMMKV()?.decodeString("ph_token", "")
        val userName = MMKV.defaultMMKV()?.decodeString("remember_username", "")
        // The purchase data and sku from the caller go in the same string map as the stored phone
        // number and token.
        val map: MutableMap<String, String> = hashMapOf(
            "phoneNumber" to userName!!,
            "phToken" to token!!,
            "productPurchase" to productPurchase,
            "sku" to sku
        )
        doAsync(HttpReqType.GpcCallBack) { api.getGooglePayVerify(map) }
    }
}
