/*
 * Binds a phone number or an email address to the remembered account, depending on the "isPhone"
 * extra. Two click handlers check the input and send requests through BandphoneAtyVM. initVM
 * watches the view model's statusData and reacts to each request state: it shows a loading dialog,
 * starts a 60-second resend countdown after a code is sent, or clears the stored login data and
 * moves to LoginActivity after a successful bind.
 */
package com.galdalio.clash.act

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider

import com.galdalio.clash.R
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.GetSMSCodeRsp
import com.galdalio.clash.util.ActivityCollector
import com.galdalio.clash.util.CommonUtils
import com.galdalio.clash.util.Utils
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.dialog.RxDialogShapeLoading
import com.tencent.mmkv.MMKV

class BandPhoneActivity : BaseActivity() {
    private lateinit var IVBack: AppCompatImageView
    private lateinit var et_phone_number: EditText
    private lateinit var tv_title: TextView
    private lateinit var tv_account: TextView
    private lateinit var et_sms_code: EditText
    private lateinit var tv_sms_code: TextView
    private lateinit var rxDialogShapeLoading: RxDialogShapeLoading
    /**
     * Kept in a field so onDestroy can cancel a countdown that is still running.
     */
    var countDownTimer: CountDownTimer? = null
    /**
     * True means phone mode and false means email mode. Both click handlers read it at click time.
     */
    var isBandPhone = false
    /**
     * Holds the trimmed input from the last click. It is reused after a successful bind as the new
     * remembered username and as the "bind_account" extra.
     */
    private var phoneNumber = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Defaults to true, so the screen opens in phone mode when the extra is missing.
        isBandPhone = intent.getBooleanExtra("isPhone", true)
        setContentView(R.layout.activity_band_phone)
        val vm = ViewModelProvider(this).get(BandphoneAtyVM::class.java)
        findViewById<ConstraintLayout>(R.id.clTitle).apply {
            // Pushes the title bar down by the status bar height so it sits below the status bar.
            Utils.setLayoutMargins(this, 0, Utils.getStatusBarHeight(this@BandPhoneActivity), 0, 0)
        }
        IVBack = findViewById(R.id.IVBack)
        IVBack.setOnClickListener { finish() }
        et_phone_number = findViewById(R.id.et_phone_number)
        tv_account = findViewById(R.id.tv_account)
        tv_title = findViewById(R.id.tv_title)
        et_sms_code = findViewById(R.id.et_sms_code)
        tv_sms_code = findViewById(R.id.tv_sms_code)
        tv_sms_code.setOnClickListener {
            phoneNumber = et_phone_number.text.toString().trim()
            if (isBandPhone) {
                // The code request only checks that the input starts with "1" and has 11
                // characters, so "12345678901" passes. The bind button checks with
                // Utils.isPhoneNumber instead.
                if (phoneNumber.startsWith("1") && phoneNumber.length == 11) {
                    vm.getSMSCode(phoneNumber)
                } else {
                    RxToast.warning(getString(R.string.correctPhoneNumber))
                }
            } else {
                if (Utils.isEmail(phoneNumber)) {
                    vm.getSMSCode(phoneNumber)
                } else {
                    RxToast.warning(getString(R.string.correctPhoneEmail))
                }
            }
        }
        findViewById<View>(R.id.btn_band).setOnClickListener {
            phoneNumber = et_phone_number.text.toString().trim()
            if (isBandPhone) {
                if (!Utils.isPhoneNumber(phoneNumber)) {
                    RxToast.warning(getString(R.string.correctPhoneNumber))
                    return@setOnClickListener
                }
            } else {
                if (!Utils.isEmail(phoneNumber)) {
                    RxToast.warning(getString(R.string.correctPhoneEmail))
                    return@setOnClickListener
                }
            }
            val code = et_sms_code.text.toString().trim()
            // Only a minimum length is checked after trimming: "123" is rejected and "1234" or
            // longer is accepted.
            if (code.length < 4) {
                RxToast.warning(getString(R.string.correctCode))
                return@setOnClickListener
            }
            // Both values are read with an empty-string default before the !! assertion. The last
            // remembered account and the stored ph_token go into the bind request along with the
            // input and the code.
            val lastAccount = MMKV.defaultMMKV().decodeString("remember_username", "")!!
            val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")!!
            vm.bandPhone(mutableMapOf("phoneNumber" to phoneNumber, "vpnAccount" to lastAccount, "SMSCode" to code, "phToken" to phToken))
        }
        // Only the labels and hint change here. Validation already follows isBandPhone through the
        // click handlers.
        if (!isBandPhone) {
            tv_title.text = getString(R.string.bindingEmail)
            tv_account.text = getString(R.string.email)
            et_phone_number.hint = getString(R.string.correctPhoneEmail)
        }
        // Called after the view model exists. The observer is tied to this activity's lifecycle.
        initVM(vm)
    }

    private fun initVM(viewModel: BandphoneAtyVM) {
        viewModel.statusData.observe(this) {
            when (it) {
                is HttpStatus.Loading -> {
                    // Each Loading creates a new dialog and replaces the reference. Any request
                    // type other than GETSMSCODE is treated as binding.
                    if (it.reqType == HttpReqType.GETSMSCODE) {
                        rxDialogShapeLoading = RxDialogShapeLoading(this@BandPhoneActivity)
                        rxDialogShapeLoading.setMessage(getString(R.string.ObtainingVerificationCode))
                        rxDialogShapeLoading.show()
                    } else {
                        rxDialogShapeLoading = RxDialogShapeLoading(this@BandPhoneActivity)
                        rxDialogShapeLoading.setMessage(getString(R.string.nowBinding))
                        rxDialogShapeLoading.show()
                    }
                }
                is HttpStatus.Success -> {
                    // rxDialogShapeLoading is lateinit: a Success or Failure replayed to a new
                    // screen (after rotation) arrives before any Loading created it.
                    if (::rxDialogShapeLoading.isInitialized) rxDialogShapeLoading.cancel()
                    if (it.reqType == HttpReqType.GETSMSCODE) {
                        val rsp = it.rsp as GetSMSCodeRsp
                        // Success requires a code of exactly 1000. A null code or any other value
                        // shows the server message after the failure text.
                        if (rsp.code == null || rsp.code != 1000) {
                            RxToast.warning(getString(R.string.VerificationCodeSentFail) + rsp.message)
                        } else {
                            RxToast.success(getString(R.string.VerificationCodeSent))
                            // The resend countdown starts only after the server confirms that the
                            // code was sent.
                            countDown()
                        }
                    } else {
                        val rsp = it.rsp as GetSMSCodeRsp
                        if (rsp.code == null || rsp.code != 1000) {
                            RxToast.warning(getString(R.string.BingIngFail) + ":" + rsp.message)
                        } else {
                            RxToast.success(getString(R.string.BingIngSuccess), 1)
                            // On a successful bind, the input becomes the remembered username, and
                            // ph_token, token and current_node are removed so that LoginActivity
                            // starts without the old session.
                            MMKV.defaultMMKV().encode("remember_username", phoneNumber)
                            MMKV.defaultMMKV().removeValueForKey("ph_token")
                            MMKV.defaultMMKV().removeValueForKey("token")
                            MMKV.defaultMMKV().removeValueForKey("current_node")
                            val loginIntent = Intent(CommonUtils.getApp(), LoginActivity::class.java)
                            loginIntent.putExtra("bind_account", phoneNumber)
                            startActivity(loginIntent)
                            // The login screen is launched before ActivityCollector.finishAll is
                            // called.
                            ActivityCollector.finishAll()
                        }
                    }
                }
                is HttpStatus.Failure -> {
                    if (::rxDialogShapeLoading.isInitialized) rxDialogShapeLoading.cancel()
                    if (it.reqType == HttpReqType.GETSMSCODE) {
                        // The failure text and the message are joined with a full-width colon,
                        // while the Success branch above uses ":".
                        RxToast.warning(getString(R.string.GetSmsFail) + "：" + it.msg)
                    } else {
                        RxToast.warning(getString(R.string.BingIngFail) + "：" + it.msg)
                    }
                }
            }
        }
    }

    fun countDown() {
        // Disabling the view blocks repeat code requests until onFinish runs.
        tv_sms_code.isEnabled = false
        //倒计时60s，每秒减少1，
        countDownTimer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division drops the fraction, so a millisUntilFinished of 59400 shows "59
                // S".
                tv_sms_code.text = "" + millisUntilFinished / 1000 + " S"
            }

            override fun onFinish() {
                tv_sms_code.isEnabled = true
                // Restores the original label and re-enables the view so a new code can be
                // requested.
                tv_sms_code.text = getString(R.string.ObtainVerificationCode)
            }
        }.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops a countdown that is still running so it does not keep updating this screen's views
        // after it is destroyed.
        countDownTimer?.cancel()
    }
}
