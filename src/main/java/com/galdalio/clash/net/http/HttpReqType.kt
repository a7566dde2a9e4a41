/*
 * Defines the request kinds that each HttpStatus carries as a fixed set of constants. Each
 * constant's name text equals its field name, and toString returns that text, so a logged status
 * prints the same word the code uses.
 */
package com.galdalio.clash.net.http

/**
 * The kind of a request, carried by each [HttpStatus] so that a screen can tell its answers apart.
 * A plain class with one instance a kind, not an enum: screens switch on it in `when` statements
 * that name only the kinds they handle.
 */
class HttpReqType private constructor(val name: String) {

    /**
     * Returns the text given at construction, e.g. HttpReqType.LOGIN prints "LOGIN"; matching
     * never reads this text.
     */
    override fun toString() = name

    /**
     * equals is not overridden, so two kinds match only when they are the same object. The
     * constructor is private, so no code outside this class can make another instance, and a
     * `when` branch on HttpReqType.LOGIN matches exactly the statuses built with that constant.
     */
    companion object {
        @JvmField val APP_ALI_PAY = HttpReqType("APP_ALI_PAY")
        @JvmField val App_VERION_CHECK = HttpReqType("App_VERION_CHECK")
        @JvmField val APP_WX_PAY = HttpReqType("APP_WX_PAY")
        @JvmField val APP_WX_PAY_STATUS = HttpReqType("APP_WX_PAY_STATUS")
        @JvmField val APPSHAREINFO = HttpReqType("APPSHAREINFO")
        @JvmField val AppStartupStatus = HttpReqType("AppStartupStatus")
        @JvmField val AppStopStatus = HttpReqType("AppStopStatus")
        @JvmField val AppUpStatus = HttpReqType("AppUpStatus")
        @JvmField val BANDPHONE = HttpReqType("BANDPHONE")
        @JvmField val BaseREGISTER = HttpReqType("BaseREGISTER")
        @JvmField val BILAIPAY = HttpReqType("BILAIPAY")
        @JvmField val BILAIPAYSTATUS = HttpReqType("BILAIPAYSTATUS")
        @JvmField val CHANGE_PWD = HttpReqType("CHANGE_PWD")
        @JvmField val ChangeForget = HttpReqType("ChangeForget")
        @JvmField val CHECK_LOGIN = HttpReqType("CHECK_LOGIN")
        @JvmField val EXPENSES_RECORD = HttpReqType("EXPENSES_RECORD")
        @JvmField val ExpiryDays = HttpReqType("ExpiryDays")
        @JvmField val GET_AIRNODES = HttpReqType("GET_AIRNODES")
        @JvmField val GET_HOST = HttpReqType("GET_HOST")
        @JvmField val GET_POINTCARD_SURPLUS = HttpReqType("GET_POINTCARD_SURPLUS")
        @JvmField val GET_RECHARGE_INFO = HttpReqType("GET_RECHARGE_INFO")
        @JvmField val GetActivity = HttpReqType("GetActivity")
        @JvmField val GETAPPVERION = HttpReqType("GETAPPVERION")
        /**
         * Because matching is by identity, two constants given the same name text would still be
         * different kinds; only their printed form would coincide.
         */
        @JvmField val GetRuningNotice = HttpReqType("GetRuningNotice")
        @JvmField val GETSMSCODE = HttpReqType("GETSMSCODE")
        @JvmField val GpcCallBack = HttpReqType("GpcCallBack")
        @JvmField val GpcOrder = HttpReqType("GpcOrder")
        @JvmField val GpcType = HttpReqType("GpcType")
        @JvmField val HEARTBEAT = HttpReqType("HEARTBEAT")
        @JvmField val LOGIN = HttpReqType("LOGIN")
        @JvmField val LogOutDel = HttpReqType("LogOutDel")
        @JvmField val PAY = HttpReqType("PAY")
        @JvmField val PHDOWNLOADURL = HttpReqType("PHDOWNLOADURL")
        @JvmField val PURE_POINT_CARD_PAYMENT = HttpReqType("PURE_POINT_CARD_PAYMENT")
        @JvmField val PwdSMSCode = HttpReqType("PwdSMSCode")
        @JvmField val QRPAY = HttpReqType("QRPAY")
        @JvmField val QRPAYSTATU = HttpReqType("QRPAYSTATU")
        @JvmField val REGISTER = HttpReqType("REGISTER")
        @JvmField val Report = HttpReqType("Report")
        @JvmField val SelectNode = HttpReqType("SelectNode")
        @JvmField val SplashBg = HttpReqType("SplashBg")
        @JvmField val StripeType = HttpReqType("StripeType")
        @JvmField val StripeWeChat = HttpReqType("StripeWeChat")
        @JvmField val unionPay = HttpReqType("unionPay")
        @JvmField val UploadParameters = HttpReqType("UploadParameters")
        @JvmField val VIPSIGN = HttpReqType("VIPSIGN")
        /**
         * A new kind needs only a new line here, with the name text equal to the field name so
         * that toString stays in step with the code.
         */
        @JvmField val WEBPAYQUERY = HttpReqType("WEBPAYQUERY")
    }
}
