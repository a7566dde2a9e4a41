/*
 * Payment-type codes are kept as the digit strings "1" to "11", each value distinct, so callers
 * compare them as strings rather than numbers.
 */
package com.galdalio.clash.conf

class PayType {

    companion object {
        /** 礼品卡*/
        const val PAY_GIFT = "6"

        /** 微信直充 */
        const val PAY_TYPE_WX = "2"

        /** 微信头子充值 */
        const val PAY_TYPE_WX_POINT = "5"

        /** 贝赖微信 */
        const val PAY_TYPE_BiLai_WX = "9"

        /** 贝赖支付宝 */
        const val PAY_TYPE_BiLai_ZFB = "8"

        /** 贝赖京东 */
        const val PAY_TYPE_BiLai_JD = "10"

        /** 贝赖WEB */
        const val PAY_TYPE_BiLai_WEB = "11"


        /** 斯频 */
        const val PAY_TYPE_Stripe = "7"


        /** 支付宝直充 */
        const val PAY_TYPE_ALI = "1"


        const val PAY_TYPE_POINT = "3"

        const val PAY_TYPE_ALI_POINT = "4"
    }

}
