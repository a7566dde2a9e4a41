/*
 * Handles the logout confirmation dialog. Agreeing calls getLogoutDel on the activity's view
 * model, and either choice closes the dialog.
 */
package com.galdalio.clash.act

import com.galdalio.clash.view.dialog.DialogSureCancelLogOut

class SettingLogoutListener(
    private val activity: SettingActivity,
    private val logoutDialog: DialogSureCancelLogOut
    ):DialogSureCancelLogOut.ActivityLinkListener {
    override fun onAgreeClickListener() {
        activity.mainAtyVM.getLogoutDel()
        logoutDialog.cancel()
    }

    override fun onDisagreeClickListener() {
        logoutDialog.cancel()
    }

}
