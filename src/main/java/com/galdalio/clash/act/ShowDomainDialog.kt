/*
 * When domainCheck is true, shows a domain-choice dialog. Its retry button clears the stored
 * subscription URL and a switch flag, then restarts the process.
 */
package com.galdalio.clash.act

import com.jakewharton.processphoenix.ProcessPhoenix
import com.tencent.mmkv.MMKV
import com.galdalio.clash.view.dialog.DialogDoMainChoose

fun SettingActivity.showDomainDialog(domainCheck:Boolean){
    if (domainCheck){
        // Each call builds a new dialog and replaces the stored reference.
        dialogDoMainChoose = DialogDoMainChoose(this)
        dialogDoMainChoose?.let { dialog ->
            dialog.setOnTryButtonListener(object : DialogDoMainChoose.OnTryButtonListener {
                override fun tryButton() {
                    //走注销流程
                    MMKV.defaultMMKV().removeValueForKey("PROFILE_SUB_URL")
                    MMKV.defaultMMKV().removeValueForKey("MMKV_KEY_Switch_Finsh_Set")
                    // The keys are removed before the restart so the new process starts without
                    // them.
                    ProcessPhoenix.triggerRebirth(this@showDomainDialog)
                    dialogDoMainChoose?.dismiss()
                }

                override fun cancel() {
                    dialogDoMainChoose?.dismiss()
                }
            })
        }
        dialogDoMainChoose?.show()
    }

}
