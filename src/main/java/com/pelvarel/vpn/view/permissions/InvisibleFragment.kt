/*
 * Runs a runtime permission request from a fragment with no view and turns the per-permission
 * results into a single callback. requestNow stores the callback and asks under request code 1,
 * then onRequestPermissionsResult reports the denied names.
 */
package com.pelvarel.vpn.view.permissions

import android.annotation.TargetApi
import android.content.pm.PackageManager
import android.os.Build
import androidx.fragment.app.Fragment

class InvisibleFragment : Fragment()
{
    /**
     * Holds only the latest callback, so a second requestNow replaces it and the next result goes
     * to the new one.
     */
    private var callback: ((Boolean, List<String>) -> Unit)? = null

    @TargetApi(Build.VERSION_CODES.M)
    fun requestNow(cb: (Boolean, List<String>) -> Unit, vararg permissions: String)
    {
        callback = cb
        requestPermissions(permissions, 1)
    }


    @TargetApi(Build.VERSION_CODES.M)
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray)
    {
        if(requestCode == 1)
        {
            val deniedList = ArrayList<String>()
            for((index, result) in grantResults.withIndex())
            {
                // For permissions A and B with results granted and denied, deniedList is [B] and
                // allGranted is false; empty grantResults give allGranted true.
                if(result != PackageManager.PERMISSION_GRANTED)
                {
                    deniedList.add(permissions[index])
                }
            }

            val allGranted = deniedList.isEmpty()
            callback?.let { it(allGranted, deniedList) }
        }
    }
}
