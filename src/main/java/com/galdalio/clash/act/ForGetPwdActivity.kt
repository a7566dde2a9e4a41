/*
 * Drives the forgotten-password screen: the user enters an account, requests an SMS code, types
 * the new password twice and submits. Clicks validate input, show a loading indicator and call
 * ForGetPwdVM; replies come back through httpSuccess and httpFailure, split by HttpReqType, and
 * each reply hides that indicator. Each code request starts a one-second Timer countdown that
 * rewrites send_sms_tv from the timer thread through runOnUiThread. A countdown restart, the end
 * of the countdown and onDestroy all go through stopTimer. After a successful change, the saved
 * password is removed and the login screen opens as a fresh task.
 */
package com.galdalio.clash.act

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider

import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.SendSmsRsp
import com.galdalio.clash.util.CommonUtils
import com.galdalio.clash.view.PasswordTransformationMethodBigDot
import com.galdalio.clash.view.RxToast

import java.util.Timer
import java.util.TimerTask

import kotlinx.coroutines.launch

/**
 * Both show/hide checkboxes share the single onCheckedChanged callback and are told apart by view
 * id.
 */
class ForGetPwdActivity : BaseActivity(), CompoundButton.OnCheckedChangeListener {
    private lateinit var forGetPwdVM: ForGetPwdVM

    /**
     * Both timer fields are null whenever no countdown is running, because stopTimer always clears
     * them.
     */
    private var timer: Timer? = null
    private var timerTask: TimerTask? = null
    /**
     * Seconds left on the resend countdown. The timer thread reads and decrements it, and
     * startTimer resets it to 60.
     */
    @SuppressLint("SetTextI18n")
    var sms_timer_num = 60

    lateinit var send_sms_tv: TextView
    /**
     * This layout is the click target for requesting a code, while send_sms_tv only shows the
     * countdown text.
     */
    private lateinit var clSMStv: ConstraintLayout

    lateinit var et_username: EditText
    lateinit var et_sms_code: EditText
    lateinit var et_password: EditText
    lateinit var et_password_check: EditText
    /**
     * initView must run before initData, since initData writes into et_username, which initView
     * assigns.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forget_pwd)

        val contentView = findViewById<ViewGroup>(android.R.id.content)
        val childView = contentView.getChildAt(0)
        setupUI(childView)

        initView()
        initData()
    }

    private fun initData() {
        val mmkv = MMKV.defaultMMKV()
        val username = mmkv.decodeString("remember_username", "")
        // Prefills the account with the value saved under remember_username, or with the empty
        // default when nothing is stored.
        et_username.setText(username!!)
    }

    private fun initView() {
        // The view model is scoped to this activity through ViewModelProvider, so it outlives
        // configuration changes.
        forGetPwdVM = ViewModelProvider(this)[ForGetPwdVM::class.java]
        observe(this@ForGetPwdActivity, forGetPwdVM)

        send_sms_tv = findViewById(R.id.send_sms_tv)
        clSMStv = findViewById(R.id.clSMStv)
        et_username = findViewById(R.id.et_username)
        et_sms_code = findViewById(R.id.et_sms_code)
        et_password_check = findViewById(R.id.et_password_check)
        et_password = findViewById(R.id.et_password)
        findViewById<CheckBox>(R.id.cb_password_hide).setOnCheckedChangeListener(this)
        findViewById<CheckBox>(R.id.cb_password_check_hide).setOnCheckedChangeListener(this)
        findViewById<TextView>(R.id.tv_change_password).setOnClickListener {
            // canGo shows a toast for the first invalid field and blocks the request. The values
            // sent are trimmed in the same way canGo checks them.
            if (canGo()) {
                showLoading("",this@ForGetPwdActivity)
                forGetPwdVM.phChangeForget(
                    et_username.text.toString().trim(),
                    et_password.text.toString().trim(),
                    et_password_check.text.toString().trim(),
                    et_sms_code.text.toString().trim()
                )
            }
        }
        // The countdown starts as soon as the request is sent, not when the reply arrives, so a
        // failed send still locks the resend text until the countdown ends.
        clSMStv.setOnClickListener {
            if (et_username.text.toString().trim().isNotEmpty()) {
                showLoading("",this@ForGetPwdActivity)
                send_sms_tv.isEnabled = false
                forGetPwdVM.phPwdSMSCode(et_username.text.toString().trim())
                startTimer()
            } else {
                RxToast.error(
                    resources.getString(R.string.enterPhoneNumber))
            }
        }

    }

    override fun httpSuccess(httpStatus: HttpStatus.Success) {
        super.httpSuccess(httpStatus)
        when (httpStatus.reqType) {
            HttpReqType.ChangeForget -> {
                hideLoading()
                launch {
                    val rsp = httpStatus.rsp as SendSmsRsp
                    // Only code "1000" counts as success. Any other code shows the failure text
                    // followed by the server's message.
                    if (rsp.code == "1000") {
                        RxToast.success(
                            resources.getString(R.string.ModifiedSuccessfully)
                        )
                        // Drops the remembered password so the old one is no longer stored for the
                        // login screen.
                        MMKV.defaultMMKV().removeValueForKey("remember_password")
                        val loginIntent = Intent(
                            CommonUtils.getApp(),
                            LoginActivity::class.java
                        )
                        // CLEAR_TASK with NEW_TASK empties the existing task, so pressing back
                        // from login cannot return to this screen.
                        loginIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        startActivity(loginIntent)
                        finish()
                    } else {
                        RxToast.error(
                            resources.getString(R.string.ModificationFailed) + rsp.message)
                    }
                }
            }
            HttpReqType.PwdSMSCode -> {
                hideLoading()
                launch {
                    val rsp = httpStatus.rsp as SendSmsRsp
                    // A successful send shows nothing, because the countdown already gives the
                    // feedback. Only a non-"1000" code gets a toast.
                    if (rsp.code != "1000") {
                        RxToast.error(
                            resources.getString(R.string.SendingSMSFailed) + rsp.message)
                    }
                }
            }
            else -> {}
        }
    }

    /**
     * Handles requests that produced a Failure status rather than a reply, appending
     * httpStatus.msg to the matching failure text.
     */
    override fun httpFailure(httpStatus: HttpStatus.Failure) {
        super.httpFailure(httpStatus)
        when (httpStatus.reqType) {
            HttpReqType.ChangeForget -> {
                hideLoading()
                launch {
                    RxToast.error(
                        resources.getString(R.string.PasswordRetrievalFailed) + httpStatus.msg
                    )
                }
            }
            HttpReqType.PwdSMSCode -> {
                hideLoading()
                launch {
                    RxToast.error(
                        resources.getString(R.string.SendingSMSFailed) + httpStatus.msg
                    )
                }
            }
            else -> {}
        }
    }

    /**
     * Checks run in a fixed order and stop at the first problem. For example, a filled account
     * with an empty code toasts PleaseEnter plus sms_code and returns false. The comparison uses
     * trimmed text, so "abc " and "abc" count as equal.
     */
    private fun canGo(): Boolean {
        val username = et_username.text.toString().trim()
        val sms_code = et_sms_code.text.toString().trim()
        val password = et_password.text.toString().trim()
        val password_check = et_password_check.text.toString().trim()
        if (username.isEmpty()) {
            RxToast.error(
                resources.getString(R.string.phoneOrEmail))
            return false
        }
        if (sms_code.isEmpty()) {
            RxToast.error(
                resources.getString(R.string.PleaseEnter) + resources.getString(R.string.sms_code)
            )
            return false
        }
        if (password.isEmpty()) {
            RxToast.error(
                resources.getString(R.string.PleaseEnter) + resources.getString(R.string.password)
            )
            return false
        }
        if (password_check.isEmpty()) {
            RxToast.error(
                resources.getString(R.string.enterConfirmation) + resources.getString(R.string.password)
            )
            return false
        }
        if (password != password_check) {
            RxToast.error(
                resources.getString(R.string.checkPsw)
            )
            return false
        }
        return true
    }

    /**
     * Checked shows the password as plain text, and unchecked masks it with
     * PasswordTransformationMethodBigDot. A null buttonView matches no branch and changes nothing.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        when (buttonView?.id) {
            R.id.cb_password_hide -> {
                if (isChecked) {
                    et_password.transformationMethod =
                        HideReturnsTransformationMethod.getInstance()
                } else {
                    et_password.transformationMethod =  PasswordTransformationMethodBigDot()
                }
            }
            R.id.cb_password_check_hide -> {
                if (isChecked) {
                    et_password_check.transformationMethod =
                        HideReturnsTransformationMethod.getInstance()
                } else {
                    et_password_check.transformationMethod = PasswordTransformationMethodBigDot()
                }
            }
        }
    }

    //开计时器
    private fun startTimer() {
        // Each send restarts the countdown at 60; a countdown still running is stopped first.
        stopTimer()
        // Ticks run at once and then every 1000 ms. The counter takes values 60 down to 0 over 61
        // ticks, and the next tick, about 61 seconds after the start, restores the send text and
        // ends the timer.
        sms_timer_num = 60
        timer = Timer()
        timerTask = object : TimerTask() {
            @SuppressLint("SetTextI18n")
            override fun run() {
                if (sms_timer_num >= 0) {
                    runOnUiThread {
                        send_sms_tv.text =
                            resources.getString(R.string.Resend) + sms_timer_num
                        send_sms_tv.isEnabled = false
                    }
                    sms_timer_num--
                } else {
                    runOnUiThread {
                        send_sms_tv.text = resources.getString(R.string.send_sms_code)
                        send_sms_tv.isEnabled = true
                    }
                    // Cancelling from inside the task's own run is allowed by java.util.Timer. The
                    // current run completes and no further runs happen.
                    stopTimer()
                }
            }
        }
        timer!!.schedule(timerTask, 0, 1000)
    }

    //销毁计时器
    private fun stopTimer() {
        // Cancels the task, purges cancelled tasks from the queue, then stops the timer thread.
        // The nulls let later calls see that no countdown exists.
        timerTask?.cancel()
        timer?.purge()
        timer?.cancel()
        timerTask = null
        timer = null
    }


    override fun onDestroy() {
        super.onDestroy()
        // Stops the countdown so the timer thread no longer posts text updates to this destroyed
        // activity's views.
        stopTimer()
    }

}
