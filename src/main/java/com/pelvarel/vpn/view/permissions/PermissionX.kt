/*
 * Keeps one InvisibleFragment per activity, found by tag or newly added, and forwards the
 * permissions and callback to it.
 */
package com.pelvarel.vpn.view.permissions

import androidx.fragment.app.FragmentActivity

object PermissionX
{
    private const val TAG = "InvisibleFragment"

    fun request(activity: FragmentActivity, permissions: Array<String>, callback: (Boolean, List<String>) -> Unit)
    {
        val fragmentManager = activity.supportFragmentManager
        val existedFragment = fragmentManager.findFragmentByTag(TAG)
        val fragment = if(existedFragment != null)
        {
            existedFragment as InvisibleFragment
        }
        else
        {
            val invisibleFragment = InvisibleFragment()
            // commitNow attaches the fragment before requestNow runs, since requestPermissions
            // needs an attached fragment.
            fragmentManager.beginTransaction().add(invisibleFragment, TAG).commitNow()
            invisibleFragment
        }

        fragment.requestNow(callback, *permissions)
    }
}
