package com.galdalio.clash.entity

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** The node in use, kept in MMKV "current_node" and reported by the heartbeat. */
@Parcelize
data class Node(val id: Int? = null, val name: String? = null) : Parcelable
