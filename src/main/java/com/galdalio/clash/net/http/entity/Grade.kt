package com.galdalio.clash.net.http.entity

/** One recharge grade: price (yuan, as text) for a number of days. */
data class Grade(
    val id: Int? = null,
    val amount: String? = null,
    val days: Int? = null,
    val giftDay: Int? = null,
    val originalPrice: String? = null,
    val monthlyAmount: String? = null,
)
