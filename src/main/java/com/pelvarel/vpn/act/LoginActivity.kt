/*
 * Runs the login screen: it checks the typed account and password, encrypts them with AESUtil into
 * hex strings and passes them to LoginAtyVM, then reacts to the HTTP status callbacks inherited
 * from BaseActivity. A successful LOGIN response stores tokens in MMKV and starts a CHECK_LOGIN
 * request. A successful check stores account state and opens NewMainActivity, finishing this
 * screen. A failed LOGIN is resent with the same encrypted fields while switchServer() returns
 * true. The fields usernameEncrypt, passwordEncrypt and loginUserName carry the last submitted
 * input from onClick to these callbacks, and one loading dialog stays up across both requests.
 */
package com.pelvarel.vpn.act

import com.galdalio.clash.act.AgreementAndPrivacyActivity
import com.galdalio.clash.act.MyClickableSpan
import com.galdalio.clash.act.NewMainActivity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.method.HideReturnsTransformationMethod
import android.text.method.LinkMovementMethod
import android.text.style.BackgroundColorSpan
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatEditText
import androidx.lifecycle.ViewModelProvider

import com.pelvarel.vpn.R
import com.galdalio.clash.app.MainApplication
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.entity.CheckLoginRsp
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.LoginRsp
import com.pelvarel.vpn.service.ClashManager
import com.pelvarel.vpn.service.remote.IClashManager
import com.pelvarel.vpn.service.remote.wrap
import com.galdalio.clash.util.AESUtil
import com.galdalio.clash.util.CommonUtils
import com.galdalio.clash.view.PasswordTransformationMethodBigDot
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.dialog.RxDialogShapeLoading
import com.galdalio.clash.vm.LoginAtyVM
import com.tencent.mmkv.MMKV

class LoginActivity : BaseActivity(), View.OnClickListener {

    /**
     * Sends the login and checkLogin requests; their results arrive through httpLoading,
     * httpSuccess and httpFailure once observe() in onCreate has registered this activity.
     */
    private lateinit var loginViewMode: LoginAtyVM
    /**
     * Created on the first showLoadingDialog call and reused afterwards; it stays null until then,
     * so every hide path checks it first.
     */
    private var rxDialogShapeLoading: RxDialogShapeLoading? = null
    private lateinit var usernameEt: AppCompatEditText
    private lateinit var passwordEt: AppCompatEditText
    private lateinit var userAgreementCB: CheckBox
    private lateinit var userAgreementTv: TextView
    /**
     * Hex strings of the AES-encrypted input, set in onClick and read again by httpFailure when it
     * resends login after switchServer().
     */
    private var usernameEncrypt = ""
    private var passwordEncrypt = ""
    /**
     * Assigned only in onClick just before login is sent, and read in httpSuccess to store
     * remember_username, so a LOGIN success must follow a click.
     */
    private lateinit var loginUserName: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.old_login_layout)
        // The first child of android.R.id.content is the root of the layout inflated above; it is
        // passed to setupUI.
        val content = findViewById<View>(android.R.id.content) as ViewGroup
        val root = content.getChildAt(0)
        setupUI(root)

        loginViewMode = ViewModelProvider(this).get(LoginAtyVM::class.java)
        // Registers the callbacks before initViews, so no click can send a request before results
        // can be received.
        observe(this@LoginActivity, loginViewMode)

        initViews()
        getKey()
    }

    // Sets the secondary AES key and IV once the app's signing info is available
    private fun getKey() {
        val application = MainApplication.app
        var manager: IClashManager? = null
        // When MainApplication.app is null, manager stays null, the run block is skipped and
        // KEY2/IV2 keep their previous values.
        if (application != null) {
            manager = ClashManager(application).wrap()
        }
        manager?.run {
            val singInfo =
                AESUtil.getSingInfo(this@LoginActivity, "com.pelvarel.vpn", "SHA256")
            // Only the first entry of the signing info is used; an empty result leaves KEY2 and
            // IV2 untouched.
            if (singInfo.isNotEmpty()) {
                val sign = singInfo[0]
                MainApplication.KEY2 = getSS1(sign)
                MainApplication.IV2 = getSS2(sign)
            }
        }
    }

    override fun httpLoading(httpStatus: HttpStatus.Loading) {
        super.httpLoading(httpStatus)
        // Both request types show the same message, so the dialog stays open with the same text
        // from login through the follow-up check.
        if (httpStatus.reqType == HttpReqType.LOGIN) {
            showLoadingDialog(resources.getString(R.string.LoggingIn))
        } else if (httpStatus.reqType == HttpReqType.CHECK_LOGIN) {
            showLoadingDialog(resources.getString(R.string.LoggingIn))
        }
    }

    private fun showLoadingDialog(content: String) {
        if (rxDialogShapeLoading == null) {
            rxDialogShapeLoading = RxDialogShapeLoading(this)
        }
        // The message is updated even when the dialog is already visible; show() is called only if
        // it is hidden, so repeated loading events don't stack dialogs.
        rxDialogShapeLoading!!.setMessage(content)
        if (!rxDialogShapeLoading!!.isShowing) {
            rxDialogShapeLoading!!.show()
        }
    }

    /**
     * Does nothing when the dialog was never created or is already hidden.
     */
    private fun hideLoadingDialog() {
        if (rxDialogShapeLoading != null) {
            if (rxDialogShapeLoading!!.isShowing) {
                rxDialogShapeLoading!!.cancel()
            }
        }
    }

    override fun httpSuccess(httpStatus: HttpStatus.Success) {
        super.httpSuccess(httpStatus)
        if (httpStatus.reqType == HttpReqType.LOGIN) {
            if (httpStatus.rsp is LoginRsp) {
                val loginRsp = httpStatus.rsp
                // Any code other than "1000" is treated as failure. The toast shows the code in
                // parentheses, then the server message or the LoginFailed fallback; for example,
                // code "2001" with an empty message gives "(2001)" followed by the LoginFailed
                // text.
                if (loginRsp.code != "1000") {
                    hideLoadingDialog()
                    RxToast.error(
                        "(" + loginRsp.code + ")" +
                                (if (loginRsp.message
                                        .isNullOrEmpty()
                                ) resources.getString(R.string.LoginFailed) else loginRsp.message),
                        Toast.LENGTH_LONG
                    )
                } else {
                    // On success the dialog is left open, and the tokens and username are written
                    // before checkLogin is sent.
                    val kv = MMKV.defaultMMKV()
                    kv.encode("token", loginRsp.data?.vpnToken)
                    kv.encode("ph_token", loginRsp.data?.phToken)
                    kv.encode("user_id", loginRsp.data?.userId)
                    kv.encode("remember_username", loginUserName)
                    kv.encode("is_register", true)
                    loginViewMode.checkLogin()
                }
            }
        } else if (httpStatus.reqType == HttpReqType.CHECK_LOGIN) {
            // Hides the dialog for every CHECK_LOGIN success callback, before the response code is
            // examined.
            hideLoadingDialog()
            if ((httpStatus.rsp is CheckLoginRsp)) {
                val checkLoginRsp = httpStatus.rsp
                // Success here is the integer 0, unlike the string "1000" used for LOGIN.
                if (checkLoginRsp.code == 0) {
                    if (checkLoginRsp.data != null) {
                        MainApplication.setUserInfo(checkLoginRsp.data)
                    }
                    val expired = checkLoginRsp.data?.expired
                    val isPerfect = checkLoginRsp.data?.isPerfect
                    val userCommand = checkLoginRsp.data?.userCommand
                    val kv = MMKV.defaultMMKV()
                    // Missing data falls back to expired=true, a period of 0L, isPerfect=true and
                    // an empty userCommand, so later reads always find a value.
                    kv.encode("expired", expired ?: true)
                    kv.encode(
                        "vpn_valid_period",
                        checkLoginRsp.data?.vpnExpireTime ?: 0L
                    )
                    kv.encode("isPerfect", isPerfect ?: true)
                    kv.encode("userCommand", userCommand ?: "")
                    // Leaves this screen only on a fully successful check; every failure path
                    // keeps the user here.
                    toMain()
                } else {
                    hideLoadingDialog()
                    RxToast.error(
                        "(" + checkLoginRsp.code + ")" +
                                (if (checkLoginRsp.msg.isNullOrEmpty()) resources.getString(R.string.CheckLoginFailure) else checkLoginRsp.msg),
                        Toast.LENGTH_LONG
                    )
                }
            }
        }

    }

    override fun httpFailure(httpStatus: HttpStatus.Failure) {
        super.httpFailure(httpStatus)
        if (httpStatus.reqType == HttpReqType.LOGIN) {
            // While switchServer() returns true, login is resent with the values saved by the last
            // click and the dialog stays open; each new failure asks again, and only a false
            // result hides the dialog and shows LoginException.
            if (switchServer()) {
                // The OAID is encrypted again on each attempt rather than cached.
                loginViewMode.login(usernameEncrypt, passwordEncrypt, AESUtil.byteArrayToHexStr(AESUtil.encrypt(MainApplication.OAID)))
            } else {
                if (rxDialogShapeLoading != null) {
                    if (rxDialogShapeLoading!!.isShowing) {
                        rxDialogShapeLoading?.cancel()
                    }
                }
                val errMsg = resources.getString(R.string.LoginException)
                RxToast.error(
                    errMsg
                )
            }
        } else if (httpStatus.reqType == HttpReqType.CHECK_LOGIN) {
            // A failed check is never retried; it only hides the dialog, logs the message and
            // shows the generic error.
            if (rxDialogShapeLoading != null) {
                if (rxDialogShapeLoading!!.isShowing) {
                    rxDialogShapeLoading?.cancel()
                }
            }
            Log.e("LoginActivity", "登录异常：" + httpStatus.msg)
            val errMsg = resources.getString(R.string.LoginException)
            RxToast.error(errMsg)
        }

    }

    /**
     * finish() removes this activity, so pressing back from the main screen does not return to
     * login.
     */
    private fun toMain() {
        val intent = Intent(this, NewMainActivity::class.java)
        startActivity(intent)
        finish()
    }

    private fun initViews() {

        // A non-empty bind_account extra takes priority over the remembered username.
        val bindAccount = intent.getStringExtra("bind_account")

        val user = MMKV.defaultMMKV().decodeString("remember_username")
        val username = if (TextUtils.isEmpty(bindAccount)) user else bindAccount

        // remember_password is only read here; this activity never writes it.
        val pass = MMKV.defaultMMKV().decodeString("remember_password")

        usernameEt = findViewById(R.id.LoginUsername)
        usernameEt.setText(username)

        passwordEt = findViewById(R.id.et_password)
        // Starts masked; the hide checkbox listener swaps between this and plain text.
        passwordEt.transformationMethod = PasswordTransformationMethodBigDot()
        passwordEt.setText(pass)

        val cbPasswordHide = findViewById<CheckBox>(R.id.cb_password_hide)
        cbPasswordHide.setOnCheckedChangeListener(IOnCheckedChangeListener())

        val tvLogin = findViewById<TextView>(R.id.TVLogin)
        tvLogin.setOnClickListener(this)

        val tvRegister = findViewById<TextView>(R.id.tv_register)
        tvRegister.setOnClickListener(this)

        val tvForgetPwd = findViewById<TextView>(R.id.tv_forget_pwd)
        tvForgetPwd.setOnClickListener(this)

        userAgreementTv = findViewById(R.id.tv_user_agreement)
        // MMKV's decodeBool returns false when the key was never stored, so a first launch starts
        // unchecked with the lighter text colour.
        val userAgreementChecked = MMKV.defaultMMKV().decodeBool("user_agreement_is_checked")
        userAgreementCB = findViewById(R.id.cb_user_agreement)
        if (!userAgreementChecked) {
            userAgreementTv.setTextColor(Color.parseColor("#B2000000"))
        } else {
            userAgreementTv.setTextColor(Color.parseColor("#000000"))
        }
        userAgreementCB.isChecked = userAgreementChecked
        // Each toggle is written to MMKV at once, so the choice survives the next launch, and the
        // text colour follows the state.
        userAgreementCB.setOnCheckedChangeListener { buttonView, isChecked ->
            if (!isChecked) {
                MMKV.defaultMMKV().encode("user_agreement_is_checked", false)
                userAgreementTv.setTextColor(Color.parseColor("#B2000000"))
            } else {
                MMKV.defaultMMKV().encode("user_agreement_is_checked", true)
                userAgreementTv.setTextColor(Color.parseColor("#000000"))
            }
        }
        initUserAgreementView(userAgreementTv)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.TVLogin -> {
                // Checks run in order: blank username, username format, blank password. Each
                // failure shows a toast, focuses the field and stops.
                val username = usernameEt.text.toString().trim()
                if (username.isBlank()) {
                    Toast.makeText(
                        this,
                        resources.getString(R.string.AccountNoEmpty),
                        Toast.LENGTH_SHORT
                    )
                        .show()
                    getFocusAndShowSoftInput(usernameEt)
                    return
                }
                if (!CommonUtils.checkUsername(username)) {
                    Toast.makeText(
                        this,
                        resources.getString(R.string.AccountLen),
                        Toast.LENGTH_SHORT
                    )
                        .show()
                    getFocusAndShowSoftInput(usernameEt)
                    return
                }

                val password = passwordEt.text.toString().trim()
                if (password.isBlank()) {
                    Toast.makeText(
                        this,
                        resources.getString(R.string.PasswordNoEmpty),
                        Toast.LENGTH_SHORT
                    )
                        .show()
                    getFocusAndShowSoftInput(passwordEt)
                    return
                }
                if (TextUtils.isEmpty(username)) {
                    return
                }

                Log.i("AAAAAAAAA::", "PPPPPPPPPP" + "username:" + username)
                // Encryption and loginUserName are set before the agreement check, so these fields
                // update even when the click stops at the agreement warning.
                usernameEncrypt = AESUtil.byteArrayToHexStr(AESUtil.encrypt(username))
                passwordEncrypt = AESUtil.byteArrayToHexStr(AESUtil.encrypt(password))

                loginUserName = username
                // The agreement box must be checked before any request is sent.
                if (!userAgreementCB.isChecked) {
                    val tip = resources.getString(R.string.ReadAgreement)
                    RxToast.warning(tip)
                    return
                }
                loginViewMode.login(usernameEncrypt, passwordEncrypt, AESUtil.byteArrayToHexStr(AESUtil.encrypt(MainApplication.OAID)))
            }

            R.id.tv_register -> {
                val intent = Intent(applicationContext, RegisterActivity::class.java)
                // The result returns through onActivityResult with this request code.
                startActivityForResult(intent, LOGIN_TO_REGISTER_REQUEST_CODE)
            }

            R.id.tv_forget_pwd -> {
                val intent = Intent(applicationContext, ForGetPwdActivity::class.java)
                startActivity(intent)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the request code is checked, not resultCode. Missing extras pass null to setText,
        // which leaves the fields empty.
        if (requestCode == LOGIN_TO_REGISTER_REQUEST_CODE && data != null) {
            usernameEt.setText(data.extras?.getString("username"))
            passwordEt.setText(data.extras?.getString("password"))
        }
    }

    private inner class IOnCheckedChangeListener : CompoundButton.OnCheckedChangeListener {
        /**
         * Checked shows plain text, unchecked restores the masked form. Both branches then move
         * the cursor to the end of the text after the swap.
         */
        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            if (isChecked) {
                passwordEt.transformationMethod = HideReturnsTransformationMethod.getInstance()
                val text = passwordEt.text
                text?.run {
                    passwordEt.setSelection(text.length)
                }
            } else {
                passwordEt.transformationMethod = PasswordTransformationMethodBigDot()
                val text = passwordEt.text
                text?.run {
                    passwordEt.setSelection(text.length)
                }
            }
        }
    }

    private fun getFocusAndShowSoftInput(editText: EditText) {
        editText.requestFocus()
        // toggleSoftInput switches the keyboard state, so a keyboard that is already open may
        // close instead of opening.
        val inputMethodManager = editText.context.getSystemService(INPUT_METHOD_SERVICE)
        (inputMethodManager as InputMethodManager).toggleSoftInput(
            0,
            InputMethodManager.HIDE_NOT_ALWAYS
        )
    }

    private fun initUserAgreementView(textView: TextView) {

        // The clickable ranges are fixed character offsets into the AgreeAgreement string, chosen
        // by locale language: "en" uses 5–24 and 28 to the end, every other language uses 2–8 and
        // 9–15. They must be changed whenever that resource text changes, because setSpan throws
        // if an end index passes the string length.
        if (resources.configuration.locale.language == "en") {
            val builder = SpannableStringBuilder(resources.getString(R.string.AgreeAgreement))
            builder.setSpan(object : MyClickableSpan() {
                override fun onClick(widget: View) {
                    // On click, a transparent background span is laid over the same range and the
                    // text is reassigned before AgreementAndPrivacyActivity opens with
                    // "privacy_agreement".
                    val span = BackgroundColorSpan(Color.parseColor("#00000000"))
                    builder.setSpan(span, 5, 24, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
                    textView.text = builder;
                    val intent = Intent(this@LoginActivity, AgreementAndPrivacyActivity::class.java)
                    intent.putExtra("agreement", "privacy_agreement")
                    startActivity(intent)
                }
            }, 5, 24, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)

            builder.setSpan(object : MyClickableSpan() {
                override fun onClick(widget: View) {
                    // Same pattern for the second range, which runs to the end of the string and
                    // opens the "user_agreement" page.
                    val span = BackgroundColorSpan(Color.parseColor("#00000000"))
                    builder.setSpan(
                        span,
                        28,
                        resources.getString(R.string.AgreeAgreement).length,
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                    )
                    textView.text = builder;
                    val intent = Intent(this@LoginActivity, AgreementAndPrivacyActivity::class.java)
                    intent.putExtra("agreement", "user_agreement")
                    startActivity(intent)
                }
            }, 28, resources.getString(R.string.AgreeAgreement).length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)

            textView.text = builder
            // Without LinkMovementMethod, the ClickableSpan onClick handlers never receive
            // touches.
            textView.movementMethod = LinkMovementMethod.getInstance()
        } else {
            val builder = SpannableStringBuilder(resources.getString(R.string.AgreeAgreement))
            builder.setSpan(object : MyClickableSpan() {
                override fun onClick(widget: View) {
                    val span = BackgroundColorSpan(Color.parseColor("#00000000"))
                    // Same handling as the English branch, using this locale's offsets.
                    builder.setSpan(span, 2, 8, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
                    textView.text = builder;
                    val intent = Intent(this@LoginActivity, AgreementAndPrivacyActivity::class.java)
                    intent.putExtra("agreement", "privacy_agreement")
                    startActivity(intent)
                }
            }, 2, 8, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)

            builder.setSpan(object : MyClickableSpan() {
                override fun onClick(widget: View) {
                    val span = BackgroundColorSpan(Color.parseColor("#00000000"))
                    builder.setSpan(span, 9, 15, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
                    textView.text = builder;
                    val intent = Intent(this@LoginActivity, AgreementAndPrivacyActivity::class.java)
                    intent.putExtra("agreement", "user_agreement")
                    startActivity(intent)
                }
            }, 9, 15, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)

            textView.text = builder
            textView.movementMethod = LinkMovementMethod.getInstance()
        }
    }

    companion object {
        /**
         * Links the register launch in onClick to the result handling in onActivityResult.
         */
        private const val LOGIN_TO_REGISTER_REQUEST_CODE = 1
    }
}
