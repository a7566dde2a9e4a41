/*
 * Runs the login screen: it checks the typed username and password, AES-encrypts them along with
 * MainApplication.OAID, and asks LoginAtyVM to log in. Results arrive in the httpLoading,
 * httpSuccess and httpFailure overrides. A successful LOGIN stores tokens in MMKV and starts
 * CHECK_LOGIN, and a successful CHECK_LOGIN stores the account state and opens NewMainActivity. On
 * failure, switchServer2 decides whether to retry or to show a dialog that can restart the
 * process. onCreate also starts a version check, whose result may open an update dialog that
 * downloads the APK through SplashAtyVM and then installs it.
 */
package com.galdalio.clash.act

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.method.HideReturnsTransformationMethod
import android.text.method.LinkMovementMethod
import android.text.style.BackgroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.pelvarel.vpn.common.log.Log
import com.jakewharton.processphoenix.ProcessPhoenix
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.app.MainApplication
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.entity.CheckLoginRsp
import com.galdalio.clash.levellog.AppLog
import com.galdalio.clash.listener.DownLoadListener
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.AppVersionCheckRsp
import com.galdalio.clash.net.http.entity.LoginRsp
import com.galdalio.clash.util.AESUtil
import com.galdalio.clash.util.CommonUtils
import com.galdalio.clash.view.PasswordTransformationMethodBigDot
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.dialog.DialogAppVersion
import com.galdalio.clash.view.dialog.RxDialogShapeLoading
import com.galdalio.clash.vm.LoginAtyVM
import com.galdalio.clash.vm.SplashAtyVM
import com.galdalio.clash.webview.CustomerServiceWebView
import kotlinx.coroutines.async
import java.io.File

/**
 * Serves as the click listener only for the login and forgot-password views; every other view in
 * initViews gets its own lambda.
 */
class LoginActivity : BaseActivity(), View.OnClickListener {

    companion object {
        /**
         * Compared in onActivityResult to decide whether the returned extras should prefill the
         * fields.
         */
        private const val LOGIN_TO_REGISTER_REQUEST_CODE = 1
    }

    private lateinit var tvRegister: TextView
    private lateinit var tvCustomerService: TextView
    private lateinit var passwordEt: EditText
    private lateinit var usernameEt: EditText
    private lateinit var tv_welcome_back: TextView

    private lateinit var usernameErrorTv: TextView
    private lateinit var passwordErrorTv: TextView
    private lateinit var rememberPasswordCB: CheckBox
    private lateinit var loginViewMode: LoginAtyVM
    private var rxDialogShapeLoading: RxDialogShapeLoading? = null

    /**
     * The three hex strings are kept as fields so that the retry in httpFailure can resend exactly
     * what the last login sent, without reading or validating the inputs again.
     */
    private var username_encrypt = ""
    private var password_encrypt = ""
    private var user_oaid = ""

    /**
     * Set in onClick just before login is called; the LOGIN success branch reads it, so it must be
     * assigned before any LOGIN response arrives.
     */
    private lateinit var loginUserName: String

    lateinit var splashAtyVM: SplashAtyVM

    lateinit var userAgreementCB: CheckBox

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_activity_login)
        // Hands the root layout inflated by setContentView, which is the first child of
        // android.R.id.content, to setupUI.
        var contentView: ViewGroup = findViewById(android.R.id.content)
        val contentChild = contentView.getChildAt(0)
        setupUI(contentChild)
        // Only loginViewMode is passed to observe; splashAtyVM is used directly for the host
        // fallback and for APK downloads.
        loginViewMode = ViewModelProvider(this).get(LoginAtyVM::class.java)
        splashAtyVM = ViewModelProvider(this).get(SplashAtyVM::class.java)
        observe(this, loginViewMode)
        initViews()
        loginViewMode.upgradeVersion() // 版本升级检测
    }

    override fun httpLoading(httpStatus: HttpStatus.Loading) {
        super.httpLoading(httpStatus)
        // LOGIN and CHECK_LOGIN show the same text, so the one dialog stays up across the two-step
        // login chain; other request types show nothing here.
        when (httpStatus.reqType) {
            // 登录请求
            HttpReqType.LOGIN -> {
                var content = resources.getString(R.string.LoggingIn)
                showLoadingDialog(content)
            }
            HttpReqType.CHECK_LOGIN -> {
                var content = resources.getString(R.string.LoggingIn)
                showLoadingDialog(content)
            }
            else -> {}
        }
    }

    /**
     * Creates the dialog once and then reuses it, so a second call while it is showing only
     * changes the message.
     */
    private fun showLoadingDialog(content: String) {
        if (rxDialogShapeLoading == null) {
            rxDialogShapeLoading = RxDialogShapeLoading(this)
        }
        rxDialogShapeLoading!!.setMessage(content)
        if (!rxDialogShapeLoading!!.isShowing) {
            rxDialogShapeLoading!!.show()
        }
    }

    /**
     * Does nothing before the first showLoadingDialog call, because the field is still null then.
     */
    private fun hideLoadingDialog() {
        rxDialogShapeLoading?.let {
            if (it.isShowing) {
                it.cancel()
            }
        }
    }

    override fun httpSuccess(httpStatus: HttpStatus.Success) {
        super.httpSuccess(httpStatus)
        // Has three separate branches: LOGIN (the credential check), CHECK_LOGIN (fetching account
        // state) and GETAPPVERION (the update check started in onCreate).
        if (httpStatus.reqType == HttpReqType.LOGIN) {
            val rsp = httpStatus.rsp
            Log.d("HttpReqType.LOGIN rsp==>$rsp")
            when (rsp) {
                is LoginRsp -> {
                    AppLog.i("LoginActivity", " httpSuccess HttpReqType.LOGIN msg===>${rsp.code}")
                    // 登录准备数据
                    if (rsp.code == "1000") { // 登录成功
                        val mmkv = MMKV.defaultMMKV()
                        mmkv.encode("token", rsp.data?.vpnToken)
                        mmkv.removeValueForKey("PROFILE_SUB_URL") // the subscription of the token before
                        mmkv.encode("ph_token", rsp.data?.phToken)
                        mmkv.encode("user_id", rsp.data?.userId)
                        // The username is saved here even if the remember checkbox is off, so the
                        // next launch still fills it in.
                        mmkv.encode("remember_username", loginUserName)
                        mmkv.encode("is_register", true)


                        // The loading dialog stays visible on purpose; the CHECK_LOGIN loading
                        // state relabels it and the CHECK_LOGIN result closes it.
                        loginViewMode.checkLogin()
                    } else {

                        hideLoadingDialog()
                        var msg = rsp.code
                        var tip = if (rsp.message.isNullOrEmpty()) {
                            resources.getString(R.string.LoginFailed)
                        } else {
                            rsp.message
                        }
                        RxToast.error("($msg)$tip", 1)
                    }
                }
                else -> {

                }
            }
        } else if (httpStatus.reqType == HttpReqType.CHECK_LOGIN) {
            // Closes the dialog first, for every CHECK_LOGIN response, before it looks at the
            // code.
            hideLoadingDialog()
            when (val rsp = httpStatus.rsp) {
                is CheckLoginRsp -> {
                    AppLog.i("LoginActivity", " httpSuccess HttpReqType.CHECK_LOGIN msg===>${rsp.code}")
                    // Unlike LoginRsp, CheckLoginRsp uses an Int code, and 0 means success.
                    if (rsp.code != 0) {
                        hideLoadingDialog()
                        var msg = rsp.code
                        var tip = if (rsp.msg.isNullOrEmpty()) {
                            resources.getString(R.string.CheckLoginFailure)
                        } else {
                            rsp.msg
                        }
                        RxToast.error("($msg)$tip", 1)
                    } else {
                        // The user info is only set when data is present. If data is missing, the
                        // defaults below apply: expired true, vpn_valid_period 0L, isPerfect true
                        // and userCommand empty.
                        rsp.data?.let { MainApplication.setUserInfo(it) }

                        val isExpired = rsp.data?.expired //是否过期
                        val isPerfect = rsp.data?.isPerfect()
                        val userCommand = rsp.data?.userCommand

                        val mmkv = MMKV.defaultMMKV()
                        mmkv.encode("expired", isExpired ?: true)
                        mmkv.encode("vpn_valid_period", rsp.data?.vpnExpireTime ?: 0L)
                        mmkv.encode("isPerfect", isPerfect ?: true)
                        mmkv.encode("userCommand", userCommand ?: "")

                        // This is reached only after both LOGIN and CHECK_LOGIN have succeeded.
                        toMain()
                    }
                }
                else -> {
                }
            }
        } else if (httpStatus.reqType == HttpReqType.GETAPPVERION) { //app版本
            // The cast requires every GETAPPVERION response to be an AppVersionCheckRsp.
            val rsp = httpStatus.rsp as AppVersionCheckRsp
            Log.i("App_VERION_CHECK ==>$rsp")
            AppLog.i("LoginActivity", " httpSuccess HttpReqType.GETAPPVERION msg===>${rsp.code}")
            if (rsp.code == 200) {
                val d = rsp.data
                if (d != null) {
                    // Force is checked before isUpgrade, so a forced update shows a dialog that
                    // cannot be skipped even when both are set. An empty versionPath shows no
                    // dialog in either case.
                    if (d.isForce()) {
                        if (!TextUtils.isEmpty(d.versionPath)) {
                            showUpdateDialog(d.versionPath!!, d.illustrate.orEmpty(), true)
                        }
                    } else if (d.isUpgrade()) {
                        if (!TextUtils.isEmpty(d.versionPath)) {
                            showUpdateDialog(d.versionPath!!, d.illustrate.orEmpty(), false)
                        }
                    }
                }
            }
        }
    }

    override fun httpFailure(httpStatus: HttpStatus.Failure) {
        super.httpFailure(httpStatus)
        if (httpStatus.reqType == HttpReqType.LOGIN) {
            AppLog.i("LoginActivity", " httpFailure HttpReqType.LOGIN msg===>${httpStatus.msg}")
            // For a failed LOGIN, the host is first refreshed through SplashHelper's fallback.
            // After that, on the UI thread, switchServer2 decides between a silent retry with the
            // stored encrypted fields and the restart dialog.
            SplashHelper(splashAtyVM).getHostWithFallback { runOnUiThread {
                if (switchServer2()) {
                    loginViewMode.login(
                        username_encrypt,
                        password_encrypt,
                        user_oaid
                    )
                } else {
                    MaterialDialog(this).show {
                        cornerRadius(res = R.dimen.dp_30)
                        customView(R.layout.lunxunback_view_layout, noVerticalPadding = true)
                        // Closing clears both the base-class loading state and this activity's
                        // loading dialog, because the retry path left them showing.
                        getCustomView().findViewById<TextView>(R.id.tvClose).setOnClickListener {
                            hideLoading()
                            hideLoadingDialog()
                            this@show.dismiss()
                        }
                        // Removes the MMKV_KEY_Switch_Finsh_Set key and then restarts the app
                        // process with ProcessPhoenix, so startup runs again from scratch.
                        getCustomView().findViewById<TextView>(R.id.tvRenewal).setOnClickListener {
                            MMKV.defaultMMKV().removeValueForKey("MMKV_KEY_Switch_Finsh_Set")
                            ProcessPhoenix.triggerRebirth(this@LoginActivity)
                        }
                    }
                }
            } }
        } else if (httpStatus.reqType == HttpReqType.CHECK_LOGIN) {

            // For a failed CHECK_LOGIN, the dialog is closed and switchServer2 is asked directly,
            // with no host-fallback step, and a retry repeats only checkLogin because the LOGIN
            // tokens are already stored.
            rxDialogShapeLoading?.let {
                if (it.isShowing) {
                    it.cancel()
                }
            }

            var errorMsg = resources.getString(R.string.LoginException)
            android.util.Log.e(
                "LoginActivity",
                "$errorMsg${httpStatus.msg}"
            )

            AppLog.i("LoginActivity", " httpFailure HttpReqType.CHECK_LOGIN msg===>${httpStatus.msg}")
            if (super.switchServer2()) {
                loginViewMode.checkLogin()
            } else {
                MaterialDialog(this).show {
                    cornerRadius(res = R.dimen.dp_30)
                    customView(R.layout.lunxunback_view_layout, noVerticalPadding = true)
                    // Here Close only dismisses the dialog, since the loading dialog was already
                    // cancelled above.
                    getCustomView().findViewById<TextView>(R.id.tvClose).setOnClickListener {
                        this@show.dismiss()
                    }
                    getCustomView().findViewById<TextView>(R.id.tvRenewal).setOnClickListener {
                        MMKV.defaultMMKV().removeValueForKey("MMKV_KEY_Switch_Finsh_Set")
                        ProcessPhoenix.triggerRebirth(this@LoginActivity)
                    }
                }
            }
        }
    }

    /**
     * Finishing this activity removes login from the back stack, so Back from the main screen does
     * not return here.
     */
    private fun toMain() {
        startActivity(Intent(this, NewMainActivity::class.java))
        finish()
    }

    private fun initViews() {
        tv_welcome_back = findViewById(R.id.tv_welcome_back)
        // A bind_account intent extra takes priority; the remembered username is used only when
        // that extra is null or empty.
        var bind_account = intent.getStringExtra("bind_account")
        var remember_username = MMKV.defaultMMKV().decodeString("remember_username")
        if (TextUtils.isEmpty(bind_account)) {
            bind_account = remember_username
        }
        // When nothing is stored, this is null and the password field stays empty.
        var remember_password = MMKV.defaultMMKV().decodeString("remember_password")

        usernameEt = findViewById(R.id.et_username)
        usernameEt.setText(bind_account)
        passwordEt = findViewById(R.id.et_password)
        passwordEt.setTransformationMethod(PasswordTransformationMethodBigDot())
        passwordEt.setText(remember_password)

        usernameErrorTv = findViewById(R.id.tv_username_error)
        passwordErrorTv = findViewById(R.id.tv_password_error)

        // Defaults to true when the key is absent, so on first launch the remember box starts
        // checked.
        var isChecked = MMKV.defaultMMKV().decodeBool("remember_is_checked", true)

        rememberPasswordCB = findViewById(R.id.cb_remember_password)
        if (isChecked) {
            rememberPasswordCB.setTextColor(Color.parseColor("#828282"))
        } else {
            rememberPasswordCB.setTextColor(Color.parseColor("#828282"))
        }
        rememberPasswordCB.setChecked(isChecked)

        // Unchecking deletes the stored password at once. Checking only sets the flag; the
        // password itself is written at the next login tap.
        rememberPasswordCB.setOnCheckedChangeListener { buttonView, isChecked ->

            if (!isChecked) {
                // 移除值
                MMKV.defaultMMKV().removeValueForKey("remember_password")
                MMKV.defaultMMKV().encode("remember_is_checked", false)
                rememberPasswordCB.setTextColor(Color.parseColor("#4F4F4F"))
            } else {
                MMKV.defaultMMKV().encode("remember_is_checked", true)
                rememberPasswordCB.setTextColor(Color.parseColor("#4F4F4F"))
            }
        }
        // 用户协议
        userAgreementCB = findViewById(R.id.cb_user_agreement)
        // Records the agreement state in MMKV, while onClick checks the checkbox itself before it
        // allows a login.
        userAgreementCB.setOnCheckedChangeListener { buttonView, isChecked ->
            if (!isChecked) {
                MMKV.defaultMMKV().encode("user_agreement_is_checked", false)
                userAgreementCB.setTextColor(Color.parseColor("#FFCCCCCC"))
            } else {
                MMKV.defaultMMKV().encode("user_agreement_is_checked", true)
                userAgreementCB.setTextColor(Color.parseColor("#FFCCCCCC"))
            }
        }
        initUserAgreementView(userAgreementCB)
        // Toggles password visibility through IOnCheckedChangeListener.
        findViewById<CheckBox>(R.id.cb_password_hide).setOnCheckedChangeListener(IOnCheckedChangeListener())
        findViewById<TextView>(R.id.tv_login).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_forget_pwd).setOnClickListener(this)
        tvRegister = findViewById(R.id.tvRegister)
        // Opens registration with a plain startActivity and closes this screen; it does not use
        // LOGIN_TO_REGISTER_REQUEST_CODE.
        tvRegister.setOnClickListener {
            startActivity(Intent(applicationContext,RegisterActivity::class.java))
            finish()
        }

        tvCustomerService = findViewById(R.id.tvCustomerService)
        tvCustomerService.setOnClickListener {
            startActivity(Intent(this, CustomerServiceWebView::class.java))
        }
    }

    /**
     * Turns R.string.AgreeAgreement into two clickable ranges. The English locale uses offsets
     * 5–24 and 27–end, and every other locale uses 7–13 and 14–end. These offsets must fit the
     * translated string; otherwise setSpan throws.
     */
    private fun initUserAgreementView(checkbox: CheckBox) {
        if ("en" == resources.configuration.locale.language) {
            val builder: SpannableStringBuilder =
                SpannableStringBuilder(resources.getString(R.string.AgreeAgreement))
            // A tap highlights the tapped range and checks the agreement box, which fires its
            // listener and stores true. It then opens AgreementAndPrivacyActivity with the
            // "agreement" extra naming which text to show.
            builder.setSpan(object : MyClickableSpan() {
                override fun onClick(widget: View) {
                    val colorSpan = BackgroundColorSpan(Color.parseColor("#4072FE"))
                    // The highlight is added to the shared builder, so after both ranges have been
                    // tapped both stay highlighted. The setText on the next line shows the updated
                    // spans.
                    builder.setSpan(colorSpan, 5, 24, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
                    checkbox.setText(builder)
                    checkbox.setChecked(true)
                    userAgreementCB.setChecked(true)
                    val intent = Intent(this@LoginActivity, AgreementAndPrivacyActivity::class.java)
                    intent.putExtra("agreement", "privacy_agreement")
                    startActivity(intent)
                }
            }, 5, 24, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)

            builder.setSpan(object : MyClickableSpan() {
                override fun onClick(widget: View) {
                    val colorSpan = BackgroundColorSpan(Color.parseColor("#4072FE"))
                    // The second range runs to the end of the string, so its end is the string's
                    // length; for example, a 40-character string gives 27–40.
                    val length = resources.getString(R.string.AgreeAgreement).length
                    builder.setSpan(colorSpan, 27, length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
                    checkbox.setText(builder)
                    checkbox.setChecked(true)
                    userAgreementCB.setChecked(true)
                    val intent = Intent(this@LoginActivity, AgreementAndPrivacyActivity::class.java)
                    intent.putExtra("agreement", "user_agreement")
                    startActivity(intent)
                }
            }, 27, resources.getString(R.string.AgreeAgreement).length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
            checkbox.setText(builder)
            // LinkMovementMethod is needed for ClickableSpan taps to reach onClick; without it the
            // text is not clickable.
            checkbox.setMovementMethod(LinkMovementMethod.getInstance())
        } else {
            val builder: SpannableStringBuilder =
                SpannableStringBuilder(resources.getString(R.string.AgreeAgreement))
            builder.setSpan(object : MyClickableSpan() {
                override fun onClick(widget: View) {
                    val colorSpan = BackgroundColorSpan(Color.parseColor("#4072FE"))
                    builder.setSpan(colorSpan, 7, 13, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
                    checkbox.setText(builder)
                    checkbox.setChecked(true)
                    userAgreementCB.setChecked(true)
                    val intent = Intent(this@LoginActivity, AgreementAndPrivacyActivity::class.java)
                    intent.putExtra("agreement", "privacy_agreement")
                    startActivity(intent)
                }
            }, 7, 13, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
            builder.setSpan(object : MyClickableSpan() {
                override fun onClick(widget: View) {
                    val colorSpan = BackgroundColorSpan(Color.parseColor("#4072FE"))
                    val length = resources.getString(R.string.AgreeAgreement).length
                    builder.setSpan(colorSpan, 14, length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
                    checkbox.setText(builder)
                    checkbox.setChecked(true)
                    userAgreementCB.setChecked(true)
                    val intent = Intent(this@LoginActivity, AgreementAndPrivacyActivity::class.java)
                    intent.putExtra("agreement", "user_agreement")
                    startActivity(intent)
                }
            }, 14, resources.getString(R.string.AgreeAgreement).length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
            checkbox.setText(builder)
            checkbox.setMovementMethod(LinkMovementMethod.getInstance())
        }
    }

    /**
     * Checks the fields in order: username empty, username format, then password empty. The first
     * failure shows its error text, moves focus and the keyboard to that field, and stops.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_login -> {
                var password: String
                var username: String = usernameEt.text.toString().trim()
                if (username.isBlank()) {
                    usernameErrorTv.setVisibility(View.VISIBLE)
                    usernameErrorTv.setText(getString(R.string.please_input_username))
                    getFocusAndShowSoftInput(usernameEt)
                    return
                }
                if (!CommonUtils.checkUsername(username)) {
                    usernameErrorTv.setVisibility(View.VISIBLE)
                    usernameErrorTv.setText(getString(R.string.username_input_error))
                    getFocusAndShowSoftInput(usernameEt)
                    return
                }
                usernameErrorTv.setVisibility(View.INVISIBLE)
                usernameErrorTv.setText("")
                password = passwordEt.text.toString().trim()
                if (password.isBlank()) {
                    passwordErrorTv.setVisibility(View.VISIBLE)
                    passwordErrorTv.setText(getString(R.string.please_input_password))
                    getFocusAndShowSoftInput(passwordEt)
                    return
                }
                passwordErrorTv.setVisibility(View.INVISIBLE)
                passwordErrorTv.setText("")
                // The remember choices are saved before the agreement check, so they persist even
                // when that check blocks the login.
                if (rememberPasswordCB.isChecked) {
                    MMKV.defaultMMKV().encode("remember_username", username)
                    MMKV.defaultMMKV().encode("remember_password", password)
                    MMKV.defaultMMKV().encode("remember_is_checked", true)
                } else {
                    MMKV.defaultMMKV().removeValueForKey("remember_password")
                    MMKV.defaultMMKV().encode("remember_is_checked", false)
                }
                if (TextUtils.isEmpty(username)) {
                    return
                }

                // Each value is AES-encrypted and hex-encoded. The results are kept in the fields
                // for the retry path in httpFailure.
                username_encrypt = AESUtil.byteArrayToHexStr(AESUtil.encrypt(username))
                password_encrypt = AESUtil.byteArrayToHexStr(AESUtil.encrypt(password))
                android.util.Log.d("OALD", "OAID.....::${MainApplication.OAID}")
                user_oaid = AESUtil.byteArrayToHexStr(AESUtil.encrypt(MainApplication.OAID))

                // Set before the agreement check, so a later successful LOGIN always has a value
                // to store.
                loginUserName = username
                // Without agreement, only a warning toast appears and no request is sent.
                if (!userAgreementCB.isChecked) {
                    var alertMsg = resources.getString(R.string.ReadAgreement)
                    RxToast.warning(alertMsg)
                    return
                }
                loginViewMode.login(username_encrypt, password_encrypt, user_oaid)
            }
            R.id.tv_forget_pwd -> {
                startActivity(Intent(applicationContext, ForGetPwdActivity::class.java))
            }
        }
    }

    /**
     * Prefills both fields from the "username" and "password" extras of a returning register
     * screen; missing extras leave the fields empty.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == LOGIN_TO_REGISTER_REQUEST_CODE) {
            data?.let {
                usernameEt.setText(it.extras?.getString("username"))
                passwordEt.setText(it.extras?.getString("password"))
            }
        }
    }

    /**
     * A checked box shows the password as plain text, and an unchecked one switches back to the
     * big-dot mask. Each switch puts the cursor back at the end of the text.
     */
    private inner class IOnCheckedChangeListener : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {

            if (isChecked) {
                passwordEt.setTransformationMethod(HideReturnsTransformationMethod.getInstance())
                passwordEt.setSelection(passwordEt.text.length)
            } else {
                passwordEt.setTransformationMethod(PasswordTransformationMethodBigDot())
                passwordEt.setSelection(passwordEt.text.length)
            }
        }

    }

    /**
     * Focus is requested first so that showSoftInput has a focused view to attach the keyboard to.
     */
    private fun getFocusAndShowSoftInput(editText: EditText) {
        editText.requestFocus()
        val imm: InputMethodManager =
            editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * The local variables below are captured by the listener closures and keep the dialog's state
     * across taps. The first OK starts the download. Taps during the download only show a toast. A
     * tap after it finishes installs the saved file again. An error clears isDownloading so the
     * next tap can retry.
     */
    private fun showUpdateDialog(url: String, illustrate: String, isForce: Boolean) {
        if (TextUtils.isEmpty(url)) {
            var msg = resources.getString(R.string.downloadEmpty)
            RxToast.error(msg)
            return
        }
        var content = illustrate
        if (TextUtils.isEmpty(content)) {
            content = resources.getString(R.string.NewVersion)
        }
        var isDownloading = false
        var isFinish = false
        var downFilePath = ""
        DialogAppVersion(this, content, url, isForce, object : DialogAppVersion.OnClickListener {
            override fun cancel() {
            }

            override fun ok(tv_down: TextView, pb_down: ProgressBar) {
                if (isFinish) {
                    installApk(downFilePath)
                    return
                }
                if (isDownloading) {
                    var msg = resources.getString(R.string.downloading)
                    RxToast.info(msg)
                    return
                }
                isDownloading = true
                splashAtyVM.downLoadFile(url, object : DownLoadListener {
                    override fun loading(progress: Int) {
                        // lifecycleScope runs on the main dispatcher, so the progress bar and
                        // label are updated on the UI thread, and the update is dropped once the
                        // activity is destroyed.
                        this@LoginActivity.lifecycleScope.async {
                            pb_down.setProgress(progress)
                            tv_down.setText(resources.getString(R.string.download) + "${progress}%")
                        }
                    }

                    // Stores the path before installing, so that if the installer is dismissed the
                    // next OK tap can reopen it without downloading again.
                    override fun finish(path: String) {
                        Log.d("down finish path==>$path")
                        isFinish = true
                        downFilePath = path
                        installApk(path)
                    }

                    override fun error(msg: String) {
                        Log.d("down error msg==>$msg")
                        isDownloading = false
                    }

                })
            }
        }).show()
    }

    fun installApk(filePath: String) {
        val apkFile = File(filePath)
        val uri: Uri
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(this, applicationContext.packageName + ".fileprovider", apkFile)
        } else {
            uri = Uri.fromFile(apkFile)
        }
        val install = Intent(Intent.ACTION_VIEW)
        install.setDataAndType(uri, "application/vnd.android.package-archive")
        // NEW_TASK starts the package installer in its own task.
        install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //添加这一句表示对目标应用临时授权该Uri所代表的文件
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(install)
    }

}
