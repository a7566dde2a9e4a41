package com.pelvarel.vpn.act

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import com.galdalio.clash.act.LoginActivity
import com.galdalio.clash.act.NewMainActivity
import com.galdalio.clash.act.cleanProfileTask
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.fragment.NewAccFragment
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.AppVersionCheckRsp
import com.galdalio.clash.util.stopClashService
import com.galdalio.clash.view.dialog.DialogSureCancelLogOut
import com.galdalio.clash.vm.MainAtyVM
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Account cancellation, opened from the personal screen: the settings screen's "delete account"
 * confirmation (DialogSureCancelLogOut) and request (LogOutDel). Once the server has deleted the
 * account the session ends as the settings screen ends it, on the login screen; declining, or a
 * refused or failed request, returns to the personal screen.
 */
class CancelAccountActivity : BaseActivity() {
    private lateinit var mainAtyVM: MainAtyVM

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mainAtyVM = ViewModelProvider(this)[MainAtyVM::class.java]
        observe(this, mainAtyVM)
        val dialog = DialogSureCancelLogOut(this)
        dialog.setOnCancelListener { finish() }
        dialog.setOnDialogClickListener(object : DialogSureCancelLogOut.ActivityLinkListener {
            override fun onAgreeClickListener() {
                mainAtyVM.getLogoutDel()
                dialog.dismiss()
            }

            override fun onDisagreeClickListener() {
                dialog.cancel()
            }
        })
        dialog.showDialog(this)
    }

    override fun httpSuccess(httpStatus: HttpStatus.Success) {
        if (httpStatus.reqType != HttpReqType.LogOutDel) return
        if ((httpStatus.rsp as AppVersionCheckRsp).code == 200) {
            for (key in listOf("ph_token", "token", "current_node", "node_select_name_key", "userCommand", "NODE_All_ITEM_NAME_KEY", "PROFILE_SUB_URL")) {
                MMKV.defaultMMKV().removeValueForKey(key)
            }
            if (NewAccFragment.clashRunning) {
                stopClashService(this)
                NewAccFragment.clashRunning = false
            }
            NewMainActivity.subbed = false
            GlobalScope.launch(Dispatchers.IO) { cleanProfileTask() }
            val intent = Intent(this, LoginActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        }
        finish()
    }

    override fun httpFailure(httpStatus: HttpStatus.Failure) {
        finish()
    }
}
