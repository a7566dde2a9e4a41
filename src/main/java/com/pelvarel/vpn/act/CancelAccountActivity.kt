package com.pelvarel.vpn.act

import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import com.galdalio.clash.act.cleanUserInfo
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.AppVersionCheckRsp
import com.galdalio.clash.view.dialog.DialogSureCancelLogOut
import com.galdalio.clash.vm.MainAtyVM

/**
 * Account cancellation, opened from the personal screen: the settings screen's "delete account"
 * confirmation (DialogSureCancelLogOut) and request (LogOutDel). Once the server has deleted the
 * account the session ends as the settings screen ends it (cleanUserInfo), on the login screen;
 * declining, or a refused or failed request, returns to the personal screen.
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
        if ((httpStatus.rsp as AppVersionCheckRsp).code == 200) cleanUserInfo(mainAtyVM) else finish()
    }

    override fun httpFailure(httpStatus: HttpStatus.Failure) {
        finish()
    }
}
