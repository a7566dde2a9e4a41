/*
 * Sign-up screen that checks the typed username and passwords, encrypts them with an AES key and
 * IV, and sends them through RegisterAtyVM. initData loads the key and IV from ClashManager using
 * the app's SHA256 signing digest and starts observing the view model's statusData. A tap on
 * tv_register runs checkInput, which fills username and password, and then doRegisterByEncryption.
 * The observer shows a loading dialog. On code "10000" it stores the username and flags in MMKV
 * and goes to LoginActivity.
 */
package com.pelvarel.vpn.act

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatEditText
import androidx.lifecycle.ViewModelProvider

import com.pelvarel.vpn.R
import com.galdalio.clash.act.RegisterAtyVM
import com.galdalio.clash.app.MainApplication
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.RegisterRsp
import com.pelvarel.vpn.service.ClashManager
import com.pelvarel.vpn.service.remote.wrap
import com.galdalio.clash.util.AESUtil
import com.galdalio.clash.util.CommonUtils
import com.galdalio.clash.util.Utils
import com.galdalio.clash.view.PasswordTransformationMethodBigDot
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.dialog.RxDialogShapeLoading
import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV

/**
 * 注册页面Act
 */
class RegisterActivity : BaseActivity(), View.OnClickListener {
    /**
     * Both stay empty until initData finds a signing digest. Until then doRegisterByEncryption
     * sends nothing.
     */
    private var registerKey = ""
    private var registerIv = ""
    /**
     * Set only by checkInput, which always runs before a request, so the success branch of the
     * observer can read username.
     */
    private lateinit var username: String
    private lateinit var password: String
    private lateinit var password_check: String
    private lateinit var rxDialogShapeLoading: RxDialogShapeLoading

    private lateinit var usernameEt: AppCompatEditText
    private lateinit var passwordEt: AppCompatEditText
    private lateinit var passwordEtCheck: AppCompatEditText


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.old_register_layout)

        // The first child of the content frame is the root view inflated from old_register_layout.
        val contentView =
            (findViewById<ViewGroup>(android.R.id.content)).getChildAt(
                0
            )
        setupUI(contentView)

        initView()
        initData()
    }

    private fun initData() {
        // ViewModelProvider scoped to this activity returns the same instance on every call, so
        // the vm used in doRegisterByEncryption is the one observed here.
        val vm = ViewModelProvider(this)[RegisterAtyVM::class.java]
        httpStatus(vm)

        // 根据应用签名获取注册密钥及IV
        val clash = MainApplication.app?.let { ClashManager(it).wrap() }
        clash?.let {
            // Only the first returned signature digest is used; with none, registerKey and
            // registerIv stay unset and registration never sends.
            val signingInfo = AESUtil.getSingInfo(this, "com.pelvarel.vpn", "SHA256")
            if (signingInfo.isNotEmpty()) {
                registerKey = it.getRegisterKey(signingInfo[0])
                registerIv = it.getRegisterKiv(signingInfo[0])
            }
        }
    }

    private fun httpStatus(vm: RegisterAtyVM) {

        // Bound to this activity's lifecycle, so statuses only arrive while it is started and stop
        // after it is destroyed.
        vm.statusData.observe(this) {
            when (it) {
                is HttpStatus.Loading -> {
                    // A new dialog is created for each Loading status and is the one cancelled by
                    // the following Success or Failure.
                    rxDialogShapeLoading = RxDialogShapeLoading(this)
                    rxDialogShapeLoading.setMessage(resources.getString(R.string.InRegistration))
                    rxDialogShapeLoading.show()
                }

                is HttpStatus.Success -> {
                    rxDialogShapeLoading.cancel()
                    // After this cast, Kotlin smart-casts it.rsp, so code and message can be read
                    // below.
                    it.rsp as RegisterRsp
                    // Only the exact code "10000" counts as success. Any other code stays on this
                    // screen with an error toast.
                    if (it.rsp.code == "10000") {
                        RxToast.success(resources.getString(R.string.registeredSuccessfully))
                        MMKV.defaultMMKV().encode("remember_username", username)
                        MMKV.defaultMMKV().encode("is_register", true)
                        // 默认密码
                        MMKV.defaultMMKV().encode("note_default_psw", true)

                        startActivity(android.content.Intent(
                            this, LoginActivity::class.java))
                        finish()
                    } else {
                        // The toast text is the localized string followed by the code in
                        // parentheses and then the server message, for example the string then
                        // "(20001)" then the message.
                        RxToast.error(
                            resources.getString(R.string.loginHasFailed) +
                                    "(" + it.rsp.code + ")" + it.rsp.message
                        )
                    }
                }

                is HttpStatus.Failure -> {
                    rxDialogShapeLoading.cancel()
                    RxToast.error(resources.getString(R.string.loginHasFailed) + it.msg)
                }
            }
        }
    }

    private fun initView() {
        // Adds the status bar height as a top margin so the title bar sits below the status bar.
        Utils.setLayoutMargins(
            findViewById(R.id.title), 0,
            Utils.getStatusBarHeight(this), 0, 0
        )

        usernameEt = findViewById(R.id.et_username)
        passwordEt = findViewById(R.id.et_password)
        passwordEtCheck = findViewById(R.id.et_password_check)
        passwordEt.transformationMethod = PasswordTransformationMethodBigDot()
        passwordEtCheck.transformationMethod = PasswordTransformationMethodBigDot()

        findViewById<TextView>(R.id.tv_register).setOnClickListener(this)
        findViewById<TextView>(R.id.logInDirectly).setOnClickListener(this)
        findViewById<ImageView>(R.id.registerBack).setOnClickListener { finish() }
    }

    /**
     * 密文进行注册
     */
    fun doRegisterByEncryption(){
        val vm = ViewModelProvider(this)[RegisterAtyVM::class.java]
        val jsonObject = JsonObject()
        // checkPassword reuses password because checkInput has already required the two fields to
        // match.
        jsonObject.addProperty("androidDevice", username)
        jsonObject.addProperty("password", password)
        jsonObject.addProperty("checkPassword", password)
        jsonObject.addProperty("invitationCode", "1000")
        jsonObject.addProperty("clientIp", Utils.getIPAddress())
        jsonObject.addProperty("from", "5")
        if (registerKey.isNotEmpty() && registerIv.isNotEmpty()) {
            // The JSON string is AES-encrypted with the signature-derived key and IV, then
            // hex-encoded into the single "data" field.
            vm.registerByEncryption(mutableMapOf("data" to AESUtil.byteArrayToHexStr(
                AESUtil.RegisterEncrypt(jsonObject.toString(), registerKey, registerIv))))
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_register -> {
                if(checkInput()){
                    // 密文进行注册
                    doRegisterByEncryption()
                }
            }

            R.id.logInDirectly -> {
                finish()// 返回登录页
            }
        }
    }

    private fun checkInput(): Boolean {
        // Fields are checked in screen order. The first one that fails gets focus and the
        // keyboard, and the later fields are left unread.
        username = usernameEt.text.toString().trim()
        if (username.isBlank()) {
            getFocusAndShowSoftInput(usernameEt)
            return false
        }
        if(!CommonUtils.checkUsername(username)){
            getFocusAndShowSoftInput(usernameEt)
            return false
        }

        password = passwordEt.text.toString().trim()
        if (password.isBlank()) {
            getFocusAndShowSoftInput(passwordEt)
            return false
        }

        password_check = passwordEtCheck.text.toString().trim()
        if (password_check.isBlank()) {
            getFocusAndShowSoftInput(passwordEtCheck)
            return false
        }
        // Both values are compared after trimming, so passwords that differ only in leading or
        // trailing spaces count as equal.
        if(password != password_check){
            Toast.makeText(this, getString(R.string.please_input_password_double_err), Toast.LENGTH_SHORT).show()
            return false
        }

        return true
    }

    private fun getFocusAndShowSoftInput(editText: EditText) {
        editText.requestFocus()
        val imm = editText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // toggleSoftInput switches the keyboard's current visibility rather than forcing it open.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }
}
