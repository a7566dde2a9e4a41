/*
 * Runs a password-reset screen where the user enters a phone number, requests an SMS code, and
 * submits a new password with that code. onCreate inflates the layout, then initView binds the
 * views and click handlers, then initData gets the ViewModel and observes its statusData. The
 * send-code button calls phPwdSMSCode and starts a one-second countdown that keeps the button
 * disabled. The confirm button checks the form with canGo, then calls phChangeForget. Both replies
 * come back through statusData and are split by reqType; the timer fields are shared by
 * startTimer, stopTimer and onDestroy.
 */
package com.pelvarel.vpn.act

import android.os.Bundle
import android.text.Editable
import android.text.method.HideReturnsTransformationMethod
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import com.pelvarel.vpn.R
import com.galdalio.clash.act.ForGetPwdVM
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.SendSmsRsp
import com.galdalio.clash.util.Utils
import com.galdalio.clash.view.PasswordTransformationMethodBigDot
import com.galdalio.clash.view.RxToast
import java.util.Timer
import java.util.TimerTask

class ForGetPwdActivity: BaseActivity() {

    //标题
    lateinit var IVBack: AppCompatImageView

    // 获取验证码
    lateinit var send_sms_tv: TextView

    // 表单
    lateinit var et_username: AppCompatEditText
    lateinit var et_sms_code: AppCompatEditText
    lateinit var et_password_check: AppCompatEditText
    lateinit var et_password: AppCompatEditText
    lateinit var cb_password_hide: CheckBox

    // 确定按钮
    lateinit var tv_change_password: TextView

    /**
     * Assigned in initData, which onCreate calls right after initView, so it is set before any
     * click handler can run.
     */
    private lateinit var forGetPwdVM: ForGetPwdVM

    // 定时器
    private var timer: Timer? = null
    private var timerTask: TimerTask? = null
    /**
     * Seconds left on the resend countdown, reset to 60 by startTimer and decremented on the Timer
     * thread. Values 60 down to 0 are each shown for one tick, and one more tick restores the
     * button, so it comes back about 61 seconds after the click.
     */
    var sms_timer_num = 60

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.old_forget_pwd_layout)
        // The first child of the content frame is the root of the inflated layout, which is handed
        // to setupUI.
        val contentViewGroup = findViewById<ViewGroup>(android.R.id.content)
        val rootView = contentViewGroup.getChildAt(0)
        setupUI(rootView);

        // initView must run before initData, because the observer and the handlers use the views
        // it binds.
        initView()
        initData()
    }

    private fun initData(){
        forGetPwdVM = ViewModelProvider(this).get(ForGetPwdVM::class.java)
        observe(this,forGetPwdVM)
        // Loading events are ignored. Success and Failure events are routed by reqType, and any
        // other request type is ignored.
        forGetPwdVM.statusData.observe(this){
            if(it is HttpStatus.Loading){

            }else if(it is HttpStatus.Success){
                val reqType=it.reqType
                when(reqType){
                    HttpReqType.PwdSMSCode->{
                        hideLoading()
                        // Both request types cast their response to SendSmsRsp, so a response of
                        // another type would throw ClassCastException here.
                        val rsp = it.rsp as SendSmsRsp
                        // Only the exact code "1000" counts as success. Any other code, including
                        // null, shows the failure text with the server message appended.
                        if(rsp.code!=null && rsp.code=="1000"){
                            RxToast.success(resources.getString(R.string.SendingSMSSuccessfully))
                        }else{
                            RxToast.error(resources.getString(R.string.SendingSMSFailed)+
                                    rsp.message)
                        }
                    }
                    HttpReqType.ChangeForget->{
                        hideLoading()
                        val rsp = it.rsp as SendSmsRsp
                        if(rsp.code!=null && rsp.code=="1000"){
                            RxToast.success( resources.getString(R.string.ModifiedSuccessfully))
                            // The screen closes only on success. On failure the entered fields
                            // stay for correction.
                            this@ForGetPwdActivity.finish()
                        }else{
                            RxToast.error(resources.getString(R.string.ModificationFailed)+
                                    rsp.message)
                        }
                    }else->{}
                }

            }else if(it is HttpStatus.Failure){
                val reqType=it.reqType
                when(reqType){
                    HttpReqType.PwdSMSCode->{
                        hideLoading()
                        // A failed send does not stop the countdown, so the button stays disabled
                        // until the timer runs out.
                        RxToast.error(resources.getString(R.string.SendingSMSFailed)+it.msg)
                    }
                    HttpReqType.ChangeForget->{
                        hideLoading()
                        RxToast.error(resources.getString(R.string.PasswordRetrievalFailed)+it.msg)
                    }
                    else->{}

                }

            }
        }
    }

    private fun initView() {
        // 处理刘海屏
        val title = findViewById<ConstraintLayout>(R.id.title)
        // Pushes the title bar below the status bar by setting its top margin to the status bar
        // height.
        val statusBarHeight = Utils.getStatusBarHeight(this)
        Utils.setLayoutMargins(title,0,statusBarHeight,0,0)

        send_sms_tv = findViewById(R.id.send_sms_tv)
        et_username = findViewById(R.id.et_username)
        et_sms_code = findViewById(R.id.et_sms_code)
        et_password_check=  findViewById(R.id.et_password_check)
        et_password = findViewById(R.id.et_password)
        cb_password_hide = findViewById(R.id.cb_password_hide)

        tv_change_password = findViewById(R.id.tv_change_password)

        IVBack = findViewById(R.id.IVBack);
        IVBack.setOnClickListener {
            finish()
        }
        cb_password_hide.setOnCheckedChangeListener(IOnCheckedChangeListener())

        // The values are trimmed the same way canGo trims them, so what is sent matches what was
        // checked.
        tv_change_password .setOnClickListener {
            if(canGo()){
                showLoading("",this);
                val mobile:String= et_username.text.toString().trim()
                val password:String= et_password.text.toString().trim()
                val passwordConfirm:String= et_password_check.text.toString().trim()
                val validateCode:String=  et_sms_code.text.toString().trim()
                forGetPwdVM.phChangeForget(mobile,password,passwordConfirm,validateCode)
            }

        }

        send_sms_tv.setOnClickListener {
            val phone_number:String= et_username.text.toString().trim()
            // Only emptiness is checked here. The button is disabled at once, before the timer's
            // first tick updates its text.
            if(phone_number.length>0){
                showLoading("",this);
                send_sms_tv.isEnabled=false;
                forGetPwdVM.phPwdSMSCode(et_username.text.toString().trim())
                startTimer();
            }else{
                RxToast.error(resources.getString(R.string.enterPhoneNumber));
            }
        }

    }
/**
 * Runs the checks in order, and the first one that fails shows its toast and returns false.
 * Passwords are compared after trimming, so "abc " and "abc" match.
 */
private fun canGo():Boolean{
    val username:String= et_username.text.toString().trim()
    val sms_code:String= et_sms_code.text.toString().trim()
    val password:String= et_password.text.toString().trim()
    val password_check:String= et_password_check.text.toString().trim()
    if(username.length==0){
        RxToast.error(resources.getString(R.string.phoneOrEmail))
        return false;
    }else if(sms_code.length==0){
        RxToast.error(resources.getString(R.string.PleaseEnter)+resources.getString(R.string.sms_code))
        return false;
    }else if(password.length==0){
        RxToast.error(resources.getString(R.string.PleaseEnter)+resources.getString(R.string.password))
        return false;
    }else if(password_check.length==0){
        RxToast.error(resources.getString(R.string.enterConfirmation)+resources.getString(R.string.password))
        return false;
    }else{
        if(!password.equals(password_check)){
            RxToast.error(resources.getString(R.string.checkPsw))
            return false;
        }
    }

    return true;
}
    private fun startTimer() {
        sms_timer_num = 60
        // A new Timer is created on every call with no delay and a 1000 ms period. The TimerTask
        // body runs on that Timer's thread, not the UI thread.
        timer = Timer()
        timerTask = object : TimerTask() {
            override fun run() {
                if (sms_timer_num >= 0) {
                    // The count is copied into num before posting, because sms_timer_num is
                    // decremented on the timer thread before the UI runnable may run.
                    val num = sms_timer_num
                    runOnUiThread {
                        send_sms_tv.text = resources.getString(R.string.Resend) +
                                "(" + num + ")"
                        send_sms_tv.isEnabled = false
                    }
                    sms_timer_num--
                } else {
                    runOnUiThread {
                        send_sms_tv.text = resources.getString(R.string.send_sms_code)
                        send_sms_tv.isEnabled = true
                    }
                    // Once the count passes below 0, the task cancels its own timer from inside
                    // run, so no further ticks occur.
                    stopTimer()
                }
            }
        }
        timer!!.schedule(timerTask, 0, 1000)
    }

    /**
     * Cancels the task, purges and cancels the timer, then clears both fields. The null-safe calls
     * turn later calls into no-ops, which lets both the timer thread and onDestroy call this.
     */
    private fun stopTimer() {
        timerTask?.cancel()
        timer?.purge()
        timer?.cancel()
        timerTask = null
        timer = null
    }
    /**
     * Stops the countdown so no more UI updates are posted after the activity is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopTimer()
    }
    /**
     * Shows or hides only et_password; et_password_check keeps its own transformation.
     */
    private inner class IOnCheckedChangeListener : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(
            buttonView: CompoundButton,
            isChecked: Boolean
        ) {
            // Checked shows plain text. Unchecked masks it with
            // PasswordTransformationMethodBigDot.
            if (isChecked) {
                et_password.transformationMethod =
                    HideReturnsTransformationMethod.getInstance()
                val editable: Editable? = et_password.text
                if (editable != null) {
                    // After the transformation is swapped, the cursor is placed after the last
                    // character, for example at 8 for an eight-character password.
                    val cursor = editable.length
                    et_password.setSelection(cursor)
                }
            } else {
                et_password.transformationMethod =
                    PasswordTransformationMethodBigDot()
                val editable: Editable? = et_password.text
                if (editable != null) {
                    val cursor = editable.length
                    et_password.setSelection(cursor)
                }
            }
        }
    }
}
