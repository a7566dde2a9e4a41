package com.pelvarel.vpn.service.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import java.util.UUID

/** A subscription profile; [source] is the url its config is fetched from. */
@Parcelize
data class Profile(
    val uuid: UUID,
    val name: String,
    val type: Type,
    val source: String?,
    val interval: Long,
) : Parcelable {
    enum class Type { Url }
}
