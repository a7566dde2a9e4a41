/*
 * Deletes every profile the shared profile binder returns, logging each one. If the binder is
 * null, it only logs.
 */
package com.galdalio.clash.act

import com.pelvarel.vpn.common.log.Log

suspend fun cleanProfileTask(){
    val profileBinder = NewMainActivity.profileBinder

    if (profileBinder == null){
        Log.d("profileBinder is null")
        return
    }
    for (profile in profileBinder.queryAll()) {
        Log.d("cleanProfile go delete name==>" + profile.name + ", uuid==>" + profile.uuid)
        profileBinder.delete(profile.uuid)
    }
}
