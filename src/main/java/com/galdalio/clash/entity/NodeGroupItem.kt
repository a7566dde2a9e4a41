/*
 * A named, typed group with its member proxy names, passable as Parcelable or Serializable.
 */
package com.galdalio.clash.entity

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import java.io.Serializable

@Parcelize
data class NodeGroupItem(val name: String, val type: String, val proxies: List<String>) :
    Parcelable, Serializable
