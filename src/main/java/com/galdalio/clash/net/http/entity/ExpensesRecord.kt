package com.galdalio.clash.net.http.entity

/** One paid order of the account. */
data class ExpensesRecord(
    val rechargeDays: Any? = null,
    val rechargeMins: Int = 0,
    val orderNumber: Any? = null,
    val payType: Any? = null,
    val rechargeDate: Any? = null,
    val rechargeValidity: Any? = null,
    val actuallyPaid: String? = null,
)

/** A page of the account's orders; code "1000" is success. */
data class ExpensesRecordRsp(
    val code: String = "",
    val message: String? = null,
    val data: List<ExpensesRecord>? = null,
) : BaseRsp
