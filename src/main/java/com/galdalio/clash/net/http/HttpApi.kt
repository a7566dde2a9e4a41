package com.galdalio.clash.net.http

import com.galdalio.clash.entity.PayUploadParamData
import com.galdalio.clash.net.http.entity.AirNodesRsp
import com.galdalio.clash.net.http.entity.AppShareInfoRsp
import com.galdalio.clash.net.http.entity.AppStartupStatus
import com.galdalio.clash.net.http.entity.AppVersionCheckRsp
import com.galdalio.clash.net.http.entity.ExpensesRecordRsp
import com.galdalio.clash.net.http.entity.GPOrderParamData
import com.galdalio.clash.net.http.entity.GPParamData
import com.galdalio.clash.net.http.entity.GetActivityRsp
import com.galdalio.clash.net.http.entity.GetSMSCodeRsp
import com.galdalio.clash.net.http.entity.LoginRsp
import com.galdalio.clash.net.http.entity.NoticeRsp
import com.galdalio.clash.net.http.entity.NormalRspChangePsw
import com.galdalio.clash.net.http.entity.PayRsp
import com.galdalio.clash.net.http.entity.RechargeInfoRsp
import com.galdalio.clash.net.http.entity.RegisterRsp
import com.galdalio.clash.net.http.entity.SendSmsRsp
import com.galdalio.clash.net.http.entity.ShowNode
import com.galdalio.clash.net.http.entity.StartingBeans
import com.galdalio.clash.net.http.entity.UploadParamData
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.QueryMap

/**
 * The app's server API. Map arguments travel as query parameters, a RequestBody or Map body as
 * JSON. "Encrypted" answers are AES hex text (util.AESUtil, keys SS1/SS2), which the
 * createHttpsEncodeStr client decrypts to JSON; all other answers are plain JSON or text.
 * The host-list files are plain GETs under the base URL that PublicViewMode gives.
 */
interface HttpApi {

    /** Host list (encrypted, "+"-joined hosts) at hosts.example/host.txt. */
    @GET("host.txt")
    suspend fun getHost(): String

    /** The same host list, old-version name. */
    @GET("host.txt")
    suspend fun getHostDef(): String

    /** Host list copy (encrypted) at raw.githubusercontent.com/host/github.txt. */
    @GET("host/github.txt")
    suspend fun getHostGithub(): String

    /** Host list copy (encrypted) at bucket.example/host/aws.txt. */
    @GET("host/aws.txt")
    suspend fun getHostAWS(): String

    /** Customer-service page URL, plain text, at api.example//oss/kf/kf.txt. */
    @GET("kf.txt")
    suspend fun getLocalKefuHost(): String

    /** Customer-service page URL, plain text, at kf.example/kf/host.txt. */
    @GET("host.txt")
    suspend fun getKklNetHost(): String

    /** Customer-service page URL, plain text, at bucket.example/kf/s3.txt. */
    @GET("kf/s3.txt")
    suspend fun getKklNetS3(): String

    /** Login with phoneNumber, password (both AES hex), osType[, idfa, oaid] -> tokens. */
    @POST("api/user/login")
    suspend fun login(@QueryMap map: Map<String, String>): LoginRsp

    /** Checks phToken for phoneNumber (encrypted answer, CheckLoginRsp JSON) -> account state. */
    @POST("api/user/checkLogin")
    suspend fun checkLogin(@QueryMap map: Map<String, String>): String

    /** Plain registration with the caller's fields. */
    @POST("api/user/register")
    suspend fun register(@QueryMap params: Map<String, String>): RegisterRsp

    /** Device registration: JSON {"data": hex of the AES (register key) encrypted account JSON}. */
    @POST("api/user/encryptionRegister")
    suspend fun encryptionRegister(@Body body: RequestBody): RegisterRsp

    /** The same device registration, body given as a map. */
    @POST("api/user/encryptionRegister")
    suspend fun encryptionRegister(@Body params: Map<String, String>): RegisterRsp

    /** Registration with an SMS code: JSON {"data": hex of the AES (SS1/SS2) encrypted JSON}. */
    @POST("api/user/smsRegister")
    suspend fun registerBySMSCode(@Body body: Map<String, String>): RegisterRsp

    /** Sends a registration/binding code to phoneNumber (a phone or an e-mail address). */
    @POST("api/user/smsCode")
    suspend fun getSMSCode(@QueryMap map: Map<String, String>): GetSMSCodeRsp

    /** Binds phoneNumber (with SMSCode) to the device account vpnAccount; phToken. */
    @POST("api/user/bind")
    suspend fun bandPhone(@QueryMap map: Map<String, String>): GetSMSCodeRsp

    /** Sends a password-reset code to phoneNumber. */
    @POST("api/user/pwdSmsCode")
    suspend fun phPwdSMSCode(@QueryMap map: Map<String, String>): SendSmsRsp

    /** Resets the password: phoneNumber, password, passwordConfirm, smsCode. */
    @POST("api/user/forgetPwd")
    suspend fun phChangeForget(@QueryMap map: Map<String, String>): SendSmsRsp

    /** Changes the password: phoneNumber, oldPassword, newPassword, phToken, osType. */
    @POST("api/user/changePwd")
    suspend fun changePwd(@QueryMap map: Map<String, String>): NormalRspChangePsw

    /** Deletes the account (phoneNumber, phToken); code 200 when done. */
    @POST("api/user/delete")
    suspend fun logOutDel(@QueryMap map: Map<String, String>): AppVersionCheckRsp

    /** Heartbeat with phToken, phoneNumber, channelId, plat, ver, platver, br, selectNodeId, md (encrypted answer). */
    @POST("api/user/heartbeat")
    suspend fun heartbeat(@QueryMap map: Map<String, String>): String

    /** Days left of the membership (encrypted answer). */
    @POST("api/user/expiryDays")
    suspend fun getExpiryDays(@QueryMap map: Map<String, String>): Any

    /** Daily member sign-in (encrypted answer). */
    @POST("api/user/vipSign")
    suspend fun vipSign(@QueryMap map: Map<String, String>): Any

    /** The same sign-in, old-version name. */
    @POST("api/user/vipSign")
    suspend fun VipSign(@QueryMap map: Map<String, String>): Any

    /** Version check: versionNo, versionType[, invitationCode] (encrypted answer). */
    @POST("api/app/version")
    suspend fun upgradeVersion(@QueryMap map: Map<String, String>): AppVersionCheckRsp

    /** The same version check. */
    @POST("api/app/version")
    suspend fun appUpgrade(@QueryMap map: Map<String, String>): AppVersionCheckRsp

    /** The same version check. */
    @POST("api/app/version")
    suspend fun appCheck(@QueryMap map: Map<String, String>): AppVersionCheckRsp

    /** The same version check. */
    @POST("api/app/version")
    suspend fun AppCheckRequest(@QueryMap map: Map<String, String>): AppVersionCheckRsp

    /** Splash background image. */
    @POST("api/app/splashBg")
    suspend fun getSplashBg(): StartingBeans

    /** Notice and download link (userId, phoneNumber, phToken, osType[, actType]). */
    @POST("api/app/notice")
    suspend fun getNoticeInfo(@QueryMap map: Map<String, String>): NoticeRsp

    /** The notice shown while connected (actType "Running"). */
    @POST("api/app/notice")
    suspend fun getRunningNoticeInfo(@QueryMap map: Map<String, String>): NoticeRsp

    /** The same notice request, old-version name. */
    @POST("api/app/notice")
    suspend fun noticeAndUpdate(@QueryMap map: Map<String, String>): NoticeRsp

    /** A page of promotions: pageNum, pageSize, clientTypeArray[, moduleType]. */
    @POST("api/app/activity")
    suspend fun activity(@QueryMap map: Map<String, String>): GetActivityRsp

    /** The same promotions request, old-version name. */
    @POST("api/app/activity")
    suspend fun getActivity(@QueryMap map: Map<String, String>): GetActivityRsp

    /** The account's share text and link. */
    @POST("api/app/share")
    suspend fun appShareInfo(@QueryMap map: Map<String, String>): AppShareInfoRsp

    /** Temporary credentials for the log upload (object store). */
    @POST("api/app/uploadParameters")
    suspend fun uploadParameters(@QueryMap map: Map<String, String>): UploadParamData

    /** The same credentials, old-version name. */
    @POST("api/app/uploadParameters")
    suspend fun getUploadParameters(@QueryMap map: Map<String, String>): UploadParamData

    /** The account's subscription URL (encrypted answer); the URL serves the Clash config of the nodes. */
    @POST("api/node/airNodes")
    suspend fun getAirNodes(@QueryMap map: Map<String, String>): AirNodesRsp

    /** The same subscription request. */
    @POST("api/node/airNodes")
    suspend fun GetAirNodesRequest(@QueryMap map: Map<String, String>): AirNodesRsp

    /** The same subscription request, old-version name. */
    @POST("api/node/airNodes")
    suspend fun getAirportNode(@QueryMap map: Map<String, String>): AirNodesRsp

    /** Whether the node list shows country flags, for channelId. */
    @POST("api/node/showInfo")
    suspend fun selectNodeInfo(@Query("channelId") channelId: String): ShowNode

    /** Reports a connection start (encrypted answer) -> the connection id. */
    @POST("api/report/startup")
    suspend fun appStartupStatus(@QueryMap map: Map<String, String>): AppStartupStatus

    /** The same start report. */
    @POST("api/report/startup")
    suspend fun AppStartupStatusRequest(@QueryMap map: Map<String, String>): AppStartupStatus

    /** Reports the stop of connection {"id"} (encrypted answer). */
    @POST("api/report/stop")
    suspend fun appStopStatus(@QueryMap map: Map<String, String>, @Body body: RequestBody): Any

    /** The same stop report. */
    @POST("api/report/stop")
    suspend fun AppStopStatusRequest(@QueryMap map: Map<String, String>, @Body body: RequestBody): Any

    /** Reports that connection {"id"} is still up (encrypted answer). */
    @POST("api/report/up")
    suspend fun appUpStatus(@QueryMap map: Map<String, String>, @Body body: RequestBody): Any

    /** The same up report. */
    @POST("api/report/up")
    suspend fun AppUpStatusRequest(@QueryMap map: Map<String, String>, @Body body: RequestBody): Any

    /** Reports a problem with order {"id"} (encrypted answer). */
    @POST("api/report/order")
    suspend fun getReport(@QueryMap map: Map<String, String>, @Body body: RequestBody): Any

    /** Recharge grades of the account (phoneNumber, userId, phToken). */
    @POST("api/pay/rechargeInfo")
    suspend fun phRechargeInfo(@QueryMap map: Map<String, String>): RechargeInfoRsp

    /** Creates an unpaid order: totalFee, rechargeDays, payType, pointCard, terminalType -> Trade with pay channels. */
    @POST("api/pay/order")
    suspend fun phPay(@QueryMap map: Map<String, String>): PayRsp

    /** Pays order outTradeNo through payModel/payType/payParam -> payUrl or app_format. */
    @POST("api/pay/orderPayment")
    suspend fun orderPayment(@QueryMap map: Map<String, String>): PayRsp

    /** Paid state of order outTradeNo: code "1000" once paid. */
    @POST("api/pay/status")
    suspend fun wxPayStatus(@QueryMap map: Map<String, @JvmSuppressWildcards Any?>): PayRsp

    /** A page of the account's orders: pageno, pageSize. */
    @POST("api/pay/orderList")
    suspend fun phOrderList(@QueryMap map: Map<String, String>): ExpensesRecordRsp

    /** Card payment of grade {"id"} -> client secret. */
    @POST("api/pay/clientSecret")
    suspend fun getPayClientSecret(@QueryMap map: Map<String, String>, @Body body: RequestBody): PayUploadParamData

    /** WeChat payment of grade {"id"} through the card service -> client secret. */
    @POST("api/pay/wechatClientSecret")
    suspend fun getWeChatPayClientSecret(@QueryMap map: Map<String, String>, @Body body: RequestBody): PayUploadParamData

    /** Point-card balance of the account. */
    @POST("api/pay/pointCard")
    suspend fun getPointCardSurplus(@QueryMap map: Map<String, String>): Any

    /** Google Play commodities. */
    @POST("api/pay/googleCommodity")
    suspend fun getGooglePayCommodity(@QueryMap map: Map<String, String>): GPParamData

    /** Creates a Google Play order for {"goodsId"} (deviceId). */
    @POST("api/pay/googleOrder")
    suspend fun getGooglePayOrder(@QueryMap map: Map<String, String>, @Body body: Map<String, Int>): GPOrderParamData

    /** Verifies a Google Play purchase: productPurchase, sku. */
    @POST("api/pay/googleVerify")
    suspend fun getGooglePayVerify(@QueryMap map: Map<String, String>): GPOrderParamData
}
