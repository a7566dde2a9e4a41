/*
 * Deletes all stored profiles, then reloads the subscription with an eight-second limit and
 * reports the result on the main thread. Both outcomes hide the loading indicator, and only
 * success calls cleanNodeMmkv.
 */
package com.galdalio.clash.act

import com.pelvarel.vpn.common.log.Log
import com.galdalio.clash.R
import com.galdalio.clash.view.RxToast
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

suspend fun SettingActivity.repairProfiles() {
    // A null binder makes this return silently, with no toast and the loading indicator left as it
    // is.
    val profileBinder = NewMainActivity.profileBinder ?: return
    // Deletion runs before the reload, so a failed or timed-out reload leaves no profiles at all.
    for (profile in profileBinder.queryAll()) {
        Log.d("setting profile delete ==>" + profile.name)
        profileBinder.delete(profile.uuid)
    }
    // A missing subscription URL yields null, the same as a timeout
    val result = withTimeoutOrNull(8.seconds) {
        val subUrl = NewMainActivity.subUrl ?: return@withTimeoutOrNull null
        NewMainActivity.setSub2(subUrl)
    }
    if (result == null){
        android.util.Log.d("resultData", "resultData:$result")
        withContext(Dispatchers.Main){
            hideLoading()
            RxToast.error(this@repairProfiles.getString(R.string.FixTimeout))
        }
    }else{
        android.util.Log.d("resultData", "resultData:$result")
        withContext(Dispatchers.Main){
            hideLoading()
            cleanNodeMmkv()
            RxToast.info(this@repairProfiles.getString(R.string.RepairCompletedInit))
        }
    }
}
