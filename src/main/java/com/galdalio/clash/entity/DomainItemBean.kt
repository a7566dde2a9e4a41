package com.galdalio.clash.entity

/** One API host in the host list. */
data class DomainItemBean(val address: String)
