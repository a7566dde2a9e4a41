package com.galdalio.clash.entity

/** One proxy node of the subscription, as the node lists show it. */
data class ClashNodebBean(
    val name: String = "",
    val type: String = "",
    val server: String = "",
    val port: Int = 0,
    val servername: String = "",
    val uuid: String = "",
    var delay: Int = 0,
    val isHead: Boolean = false,
)
