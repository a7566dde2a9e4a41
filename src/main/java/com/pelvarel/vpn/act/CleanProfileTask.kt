/*
 * Deletes every profile returned by the profile manager bound in NewMainActivity, one UUID at a
 * time, and does nothing when no binder is bound.
 */
package com.pelvarel.vpn.act

import com.galdalio.clash.act.NewMainActivity
import com.pelvarel.vpn.service.model.Profile
import com.pelvarel.vpn.service.remote.IProfileManager

private class CleanProfileTask {
    suspend fun run() {
        val service: IProfileManager? = NewMainActivity.profileBinder
        if (service == null) {
            return
        }
        val profiles: List<Profile> = service.queryAll()
        for (profile in profiles) {
            service.delete(profile.uuid)
        }
    }
}
