/*
 * One payment option whose channel and parameter are fixed, while type, order and sort stay
 * mutable.
 */
package com.galdalio.clash.entity

data class RechargeModelEntity(
    val payModel: Int,
    val payChannel: String,
    val payParam: String,
    var payType: Int,
    var payOrder: Int,
    var sort: Int
)
