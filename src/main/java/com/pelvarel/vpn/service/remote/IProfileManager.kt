package com.pelvarel.vpn.service.remote

import com.pelvarel.vpn.service.model.Profile
import java.util.UUID

interface IProfileManager {
    suspend fun create(type: Profile.Type, name: String): UUID
    suspend fun queryAll(): MutableList<Profile>
    suspend fun queryByUUID(uuid: UUID): Profile?
    suspend fun queryActive(): Profile?
    suspend fun setActive(profile: Profile)
    suspend fun patch(uuid: UUID, name: String, url: String, interval: Long)

    /** Fetches the profile's url and loads it; progress and failure go to [callback]. */
    suspend fun commit(uuid: UUID, callback: IFetchObserver?)

    /** Fetches the profile's url again. */
    suspend fun update(uuid: UUID)
    suspend fun delete(uuid: UUID)
}
