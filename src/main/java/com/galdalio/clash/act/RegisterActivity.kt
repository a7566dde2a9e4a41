/*
 * Runs the sign-up screen, which takes a phone number or email, a password typed twice and an SMS
 * code. onCreate reads this app's signing digest, passes it to the wrapped ClashManager and gets
 * back a register key and IV, plus a second key pair stored on MainApplication. A register click
 * checks the input, builds a JSON object of form fields and device attributes, encrypts it with
 * AESUtil.RegisterEncrypt, hex-encodes it and sends it through RegisterAtyVM. Results come back
 * through httpLoading, httpSuccess and httpFailure, each keyed by HttpReqType. A successful SMS
 * request starts a 60-second resend lock, and a successful registration saves login preferences in
 * MMKV and opens LoginActivity.
 */
package com.galdalio.clash.act

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.method.HideReturnsTransformationMethod
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider

import com.pelvarel.vpn.common.log.Log
import com.pelvarel.vpn.service.ClashManager
import com.pelvarel.vpn.service.remote.IClashManager
import com.pelvarel.vpn.service.remote.wrap
import com.github.gzuliyujiang.oaid.DeviceID
import com.github.gzuliyujiang.oaid.DeviceIdentifier
import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.app.MainApplication
import com.galdalio.clash.baiduvid.ChannelReader
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.GetSMSCodeRsp
import com.galdalio.clash.net.http.entity.RegisterRsp
import com.galdalio.clash.util.AESUtil
import com.galdalio.clash.util.CommonUtils
import com.galdalio.clash.util.Utils
import com.galdalio.clash.view.PasswordTransformationMethodBigDot
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.dialog.RxDialogShapeLoading

import org.json.JSONObject

/**
 * Handles the register and back-to-login clicks through onClick, and uses an inner listener for
 * the two show-password checkboxes.
 */
class RegisterActivity : BaseActivity(), View.OnClickListener {

    /**
     * Set only by the SMS-code click; the register body sends username, which checkInput reads
     * again from the same field.
     */
    private var phoneNumber = ""
    /**
     * Both stay empty unless onCreate gets them from the ClashManager wrapper, and onClick sends
     * no register request while either is empty.
     */
    private var registerKey = ""
    private var registerIv = ""
    /**
     * At most one timer runs: countDown cancels the old one before starting a new one, and
     * onDestroy cancels whatever is left.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * Assigned at the end of onCreate, after initView has set the click listeners that use it;
     * those listeners only fire after onCreate returns.
     */
    private lateinit var registerAtyVM: RegisterAtyVM

    private lateinit var usernameEt: EditText
    private lateinit var passwordEt: EditText
    private lateinit var passwordEt_check: EditText
    private lateinit var et_sms_code: EditText

    private lateinit var usernameErrorTv: TextView
    private lateinit var passwordErrorTv: TextView
    private lateinit var tv_sms_code: TextView

    private lateinit var rxDialogShapeLoading: RxDialogShapeLoading

    /**
     * Companion fields are shared by every instance: channelData is overwritten each time initView
     * runs, and bdVid keeps the last "bd_vid" parsed on a register click.
     */
    companion object {
        var channelData = ""
        var bdVid = ""
    }

    /**
     * All three are filled only by checkInput; onClick reads them only after checkInput has
     * returned true, so they are initialised by then.
     */
    private lateinit var username: String
    private lateinit var password: String
    private lateinit var password_check: String
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        // The root view of the inflated layout, which is the first child of the content frame, is
        // what gets passed to setupUI.
        val content: View = findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        setupUI(content)
        initView()

        val app = MainApplication.app
        var iClashManager: IClashManager? = null
        if (app != null) {
            val clashManager = ClashManager(app)
            iClashManager = clashManager.wrap()
        }
        // iClashManager stays null when MainApplication.app is null, and then registerKey and
        // registerIv stay empty.
        if (iClashManager != null) {
            var aesKey = ""
            var aesIv = ""
            val signingInfo =
                AESUtil.getSingInfo(this@RegisterActivity, "com.pelvarel.vpn", "SHA256")
            // Only the first digest in the returned array is used, and it is the input to all four
            // getters below.
            if (signingInfo!!.isNotEmpty()) {
                val si = signingInfo[0]!!
                aesKey = iClashManager.getSS1(si)
                aesIv = iClashManager.getSS2(si)

                registerKey = iClashManager.getRegisterKey(si)
                registerIv = iClashManager.getRegisterKiv(si)

                Log.d("aesKey, aesIv derived from si") // the key material is kept out of the log
                // Written to application-wide fields so the second key pair outlives this
                // activity.
                MainApplication.KEY2 = aesKey
                MainApplication.IV2 = aesIv
            }
        }

        // observe needs the created view model, so it has to come after this line.
        registerAtyVM = ViewModelProvider(this)[RegisterAtyVM::class.java]
        observe(this, registerAtyVM)
    }

    /**
     * Only the register request shows the loading dialog; the SMS-code request shows none.
     */
    override fun httpLoading(httpStatus: HttpStatus.Loading) {
        when (httpStatus.reqType) {
            HttpReqType.BaseREGISTER -> {
                rxDialogShapeLoading.setMessage("注册中...")
                rxDialogShapeLoading.show()
            }

            else -> {}
        }
    }

    /**
     * The register response code is compared as the string "200", while the SMS response code is
     * compared as the integer 1000. A "200" with null data shows the success toast but leaves this
     * screen open.
     */
    override fun httpSuccess(httpStatus: HttpStatus.Success) {
        when (httpStatus.reqType) {
            HttpReqType.BaseREGISTER -> {
                rxDialogShapeLoading.cancel()
                val registerRsp = httpStatus.rsp as RegisterRsp
                if (registerRsp.code == "200") {
                    RxToast.success("注册成功")
                    if (registerRsp.data != null) {
                        // The phone number returned by the server replaces the typed username
                        // before it is saved.
                        username = registerRsp.data!!.phoneNumber.toString()
                        MMKV.defaultMMKV().encode("remember_username", username)
                        MMKV.defaultMMKV().encode("is_register", true)
                        MMKV.defaultMMKV().encode("note_default_psw", true)
                        // The saved password key is removed, while the username and the two flags
                        // above are written.
                        MMKV.defaultMMKV().removeValueForKey("remember_password")
                        startActivity(Intent(this, LoginActivity::class.java))
                        finish()
                    }
                } else {
                    RxToast.error("注册失败:(" + registerRsp.code + ")" + registerRsp.message)
                }
            }

            HttpReqType.GETSMSCODE -> {
                val sendSMSCodeRsp = httpStatus.rsp as GetSMSCodeRsp
                // Any other code leaves the button enabled, so the user can ask again at once.
                if (sendSMSCodeRsp.code == 1000) {
                    RxToast.success(resources.getString(R.string.VerificationCodeSent))
                    countDown()
                } else {
                    RxToast.warning(resources.getString(R.string.VerificationCodeSentFail) + sendSMSCodeRsp.message)
                }
            }

            else -> {}
        }
    }

    override fun httpFailure(httpStatus: HttpStatus.Failure) {
        when (httpStatus.reqType) {
            HttpReqType.BaseREGISTER -> {
                // Both failure branches cancel the dialog, even though only the register request
                // shows it.
                rxDialogShapeLoading.cancel()
                RxToast.error("注册失败" + ":" + httpStatus.msg)

            }

            HttpReqType.GETSMSCODE -> {
                rxDialogShapeLoading.cancel()
                RxToast.error("注册失败" + ":" + httpStatus.msg)

            }

            else -> {}
        }
    }

    private fun initView() {
        // This must run before any register click, since the click handler reads channelData.
        readBDData()
        usernameEt = findViewById(R.id.et_username)
        passwordEt = findViewById(R.id.et_password)
        passwordEt_check = findViewById(R.id.et_password_check)
        // Both password fields start masked; the checkboxes switch each field between this mask
        // and plain text.
        passwordEt.transformationMethod = PasswordTransformationMethodBigDot()
        passwordEt_check.transformationMethod = PasswordTransformationMethodBigDot()

        usernameErrorTv = findViewById(R.id.tv_username_error)
        passwordErrorTv = findViewById(R.id.tv_password_error)
        val cb_password_hide = findViewById<CheckBox>(R.id.cb_password_hide)
        val cb_password_hide_check = findViewById<CheckBox>(R.id.cb_password_hide_check)

        tv_sms_code = findViewById(R.id.tv_sms_code)
        et_sms_code = findViewById(R.id.et_sms_code)

        rxDialogShapeLoading = RxDialogShapeLoading(this)

        // The input is trimmed first, and an SMS code is requested only if the text passes as
        // either an email or a phone number; otherwise a warning toast appears and no request is
        // made.
        tv_sms_code.setOnClickListener {
            phoneNumber = usernameEt.text.trim().toString()
            if (Utils.isEmail(phoneNumber) || Utils.isPhoneNumber(phoneNumber)) {
                registerAtyVM.getSMSCode(phoneNumber)
            } else {
                RxToast.warning(resources.getString(R.string.phoneOrEmail))
            }
        }
        // A separate listener instance is made for each checkbox, and each one picks the field to
        // change by the checkbox id.
        cb_password_hide.setOnCheckedChangeListener(IOnCheckedChangeListener())
        cb_password_hide_check.setOnCheckedChangeListener(IOnCheckedChangeListener())
        findViewById<TextView>(R.id.tv_register).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llBt).setOnClickListener(this)

    }

    private fun readBDData() {
        // Whatever ChannelReader returns is kept as raw text; it is parsed as JSON only on a
        // register click.
        channelData = ChannelReader.get(this)
        android.util.Log.i("LevelSplashActivity", "channelData::$channelData")
    }

    /**
     * The SMS code is checked before checkInput, so an empty code stops the click even when the
     * username is blank too.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_register -> {
                val smsCode = et_sms_code.text.trim().toString()
                if (smsCode.isEmpty()) {
                    RxToast.error("验证码不能为空")
                    return
                }

                if (checkInput()) {
                    var userAgent = System.getProperty("http.agent")
                    android.util.Log.i("SplashRegister", "userAgent::${userAgent}")
                    // A missing or very short system agent is replaced by the WebView default; for
                    // example, "abc" (3 characters) falls back. Building a WebView needs the main
                    // thread, which is where click callbacks run.
                    if (userAgent == null || userAgent.isEmpty() || userAgent.length < 5) {
                        userAgent = WebView(this).settings.userAgentString
                    }
                    var oaId = MainApplication.OAID
                    android.util.Log.i(
                        "SplashRegister",
                        "OAID::${MainApplication.OAID}oaId.isEmpty()::${oaId.isEmpty()}userAgent::${userAgent}"
                    )
                    val equipmentModel = Utils.getEquipmentModel()
                    android.util.Log.i("equipmentModel", "equipmentModel::${equipmentModel}")
                    // OAID is fetched only when the cached value is empty and the device reports
                    // support, and it is written back so later clicks reuse it.
                    if (oaId.isEmpty() && DeviceID.supportedOAID(MainApplication.app)) {
                        oaId = DeviceIdentifier.getOAID(MainApplication.app)
                        MainApplication.OAID = oaId
                        android.util.Log.i(
                            "doRegisterByEncryption",
                            "oaId::${oaId}OAID::${MainApplication.OAID}"
                        )

                    }

                    // Keys and fixed values must match what the server expects; the fixed strings
                    // are sent exactly as written.
                    val postParameters = JsonObject()
                    postParameters.addProperty("phoneNumber", username)
                    postParameters.addProperty("password", password)
                    postParameters.addProperty("password_check", password_check)
                    postParameters.addProperty("invitationCode", "2220")
                    postParameters.addProperty("from", "5")
                    postParameters.addProperty("androidDevice", Utils.getUniqueID(this))
                    postParameters.addProperty("smsCode", smsCode)
                    postParameters.addProperty("userAgent", userAgent)
                    postParameters.addProperty("oaid", oaId)
                    postParameters.addProperty("equipmentModel", equipmentModel)
                    postParameters.addProperty("pkg", "com.pelvarel.vpn")
                    android.util.Log.i(
                        "LevelSplashRegisterVID",
                        "channelData::" + channelData + " : isEmpty:" + channelData.isNotEmpty()
                    )
                    // channelData is read as JSON text with a string field "bd_vid". A parse error
                    // or a missing field is caught, and the request still goes out without
                    // appBdVid.
                    if (channelData.isNotEmpty()) {
                        try {
                            val jsObj = JSONObject(channelData)
                            bdVid = jsObj.getString("bd_vid")
                            android.util.Log.i("RegisterActivityBDVid", "bdVid::" + bdVid)
                            // appBdVid is added only for a non-empty value; an empty "bd_vid"
                            // still overwrites the companion field.
                            if (bdVid.isNotEmpty()) {
                                postParameters.addProperty("appBdVid", bdVid)
                            }
                        } catch (e: Exception) {
                            android.util.Log.i("ExceptionSplashRegister", "get baidu_bd_Vid::" + e.printStackTrace())
                            e.printStackTrace()
                        }
                    }

                    if (registerKey.isNotEmpty() && registerIv.isNotEmpty()) {
                        // The whole JSON text is encrypted with the key and IV from onCreate,
                        // turned into a hex string, and sent as the single form entry "data".
                        val data = AESUtil.RegisterEncrypt(postParameters.toString(), registerKey, registerIv)
                        val result = AESUtil.byteArrayToHexStr(data)
                        val body = mutableMapOf("data" to result)
                        registerAtyVM.registerBySMSCode(body)
                    }
                }
            }
            // Leaves the screen for LoginActivity and finishes this one, so back does not return
            // here.
            R.id.llBt -> {
                startActivity(Intent(this, LoginActivity::class.java))
                finish()
            }
        }
    }


    /**
     * An inner class so it can reach the activity's two password fields.
     */
    private inner class IOnCheckedChangeListener : CompoundButton.OnCheckedChangeListener {

        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            when (buttonView?.id) {
                R.id.cb_password_hide -> {
                    if (isChecked) {
                        // Checked shows the text as plain characters; unchecked brings back the
                        // big-dot mask.
                        passwordEt.transformationMethod = HideReturnsTransformationMethod.getInstance()
                    } else {
                        passwordEt.transformationMethod = PasswordTransformationMethodBigDot()
                    }
                }
                R.id.cb_password_hide_check -> {
                    if (isChecked) {
                        passwordEt_check.transformationMethod = HideReturnsTransformationMethod.getInstance()
                    } else {
                        passwordEt_check.transformationMethod = PasswordTransformationMethodBigDot()
                    }
                }
            }
        }

    }


    /**
     * Stops at the first failing check and shows its message, and stores the trimmed values in the
     * lateinit fields as it goes. For example, "abc" and " abc" pass as equal after trimming,
     * while "abc" and "abd" show the mismatch error and return false.
     */
    private fun checkInput(): Boolean {
        username = usernameEt.text.toString().trim()
        if (username.isBlank()) {
            usernameErrorTv.visibility = TextView.VISIBLE
            usernameErrorTv.text = getString(R.string.please_input_username)
            getFocusAndShowSoftInput(usernameEt)
            return false
        } else if (!CommonUtils.checkUsername(username)) {
            usernameErrorTv.visibility = TextView.VISIBLE
            usernameErrorTv.text = getString(R.string.username_input_error1)
            getFocusAndShowSoftInput(usernameEt)
            return false
        } else {
            usernameErrorTv.visibility = TextView.INVISIBLE
            usernameErrorTv.text = ""
        }

        password = passwordEt.text.toString().trim()
        if (password.isBlank()) {
            passwordErrorTv.visibility = TextView.VISIBLE
            passwordErrorTv.text = getString(R.string.please_input_password)
            getFocusAndShowSoftInput(passwordEt)
            return false
        }

        password_check = passwordEt_check.text.toString().trim()
        if (password_check.isBlank()) {
            passwordErrorTv.visibility = TextView.VISIBLE
            passwordErrorTv.text = getString(R.string.please_input_password_check)
            getFocusAndShowSoftInput(passwordEt_check)
            return false
        }
        // The mismatch case shows its error but, unlike the other checks, does not move focus.
        if (!password.equals(password_check)) {
            passwordErrorTv.visibility = TextView.VISIBLE
            passwordErrorTv.text = getString(R.string.please_input_password_double_err)
            return false
        } else {
            passwordErrorTv.visibility = TextView.INVISIBLE
            passwordErrorTv.text = ""
        }


        return true
    }


    /**
     * Moves focus to the field and asks the input method to show the keyboard for it.
     */
    private fun getFocusAndShowSoftInput(focusEt: EditText) {
        focusEt.requestFocus()
        var imm = focusEt.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(focusEt, InputMethodManager.SHOW_FORCED)
    }

    /**
     * LoginActivity is started before this screen finishes and before the default back handling
     * runs.
     */
    override fun onBackPressed() {
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
        super.onBackPressed()
    }

    /**
     * The resend lock lasts 60 000 ms and ticks every 1000 ms. Whole seconds are shown by integer
     * division, so 59 999 ms left shows "59 S".
     */
    private fun countDown() {
        countDownTimer?.cancel()
        tv_sms_code.isEnabled = false
        countDownTimer = object : CountDownTimer(1000 * 60, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                tv_sms_code.setText("${millisUntilFinished / 1000} S")
            }

            // Re-enables the button and puts back its normal label once the time runs out.
            override fun onFinish() {
                tv_sms_code.isEnabled = true
                tv_sms_code.setText(resources.getString(R.string.ObtainVerificationCode))
            }
        }.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops further ticks from writing to the views of an activity that has been
        // destroyed.
        countDownTimer?.cancel()
    }

}
