/*
 * Runs the app's start-up flow. A first-launch consent dialog comes first. Then keys are read from
 * a bound service using the signing certificate of com.pelvarel.vpn, a reachable host is resolved,
 * and the app either checks an existing login or registers the device anonymously. Requests go
 * through SplashAtyVM, and the httpSuccess and httpFailure overrides chain the steps register →
 * login → checkLogin → appCheck before opening NewMainActivity or LoginActivity. A local captcha
 * page in a WebView hands its result to CaptchaJsInterface, which stores captchaInfo and retries
 * registration. Persistent flags and tokens live in MMKV, and the companion object holds username
 * and the register key and IV, which initApplication must fill before any registration.
 */
package com.galdalio.clash.act

import android.Manifest
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.baidu.mobads.action.BaiduAction
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.pelvarel.vpn.service.ClashManager
import com.pelvarel.vpn.service.remote.wrap
import com.github.gzuliyujiang.oaid.DeviceID
import com.github.gzuliyujiang.oaid.DeviceIdentifier
import com.google.gson.JsonObject
import com.orhanobut.logger.Logger
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.app.MainApplication
import com.galdalio.clash.baiduvid.ChannelReader
import com.galdalio.clash.conf.BZYConstants
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.entity.CheckLoginRsp
import com.galdalio.clash.levellog.AppLog
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.AppVersionCheckRsp
import com.galdalio.clash.net.http.entity.LoginRsp
import com.galdalio.clash.net.http.entity.RegisterRsp
import com.galdalio.clash.net.http.entity.StartingBeans
import com.galdalio.clash.util.AESUtil
import com.galdalio.clash.util.Utils
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.dialog.DialogAppVersion
import com.galdalio.clash.view.dialog.DialogDoMainChoose
import com.galdalio.clash.view.dialog.RxDialogSureCancel
import com.galdalio.clash.view.dialog.SplashDialog
import com.galdalio.clash.vm.SplashAtyVM

import java.io.File
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Reacts to request results by HttpReqType in httpSuccess and httpFailure. Each branch either
 * starts the next request or navigates away and finishes.
 */
class SplashActivity : BaseActivity() {

    private lateinit var rlMain: RelativeLayout
    lateinit var rlPb: View
    private lateinit var ll_action: View
    /**
     * Nullable buttons that setWebView shows 3 seconds after the captcha page appears.
     * isNeedRegister hides them again when it takes the already-registered path.
     */
    private var but_skip: Button? = null
    private var but_register: Button? = null

    lateinit var splashAtyVM: SplashAtyVM

    var webView: WebView? = null

    var dialogDoMainChoose: DialogDoMainChoose? = null

    lateinit var pb_web: ProgressBar

    /**
     * Accumulates across every checkPermissions call. An entry leaves only when a later check
     * finds that permission granted.
     */
    private val deniedPermissions = HashSet<String>()
    private val mPermissions = HashSet<String>()
    private val PERMISSION_REQUEST_CODE: Int = 1

    private val PERMISSION_SETTING_REQUEST_CODE = 2

    /**
     * Request code for a captcha result handled in onActivityResult. The result string is kept in
     * captchaInfo and sent as captchaVerifyParam when it is not empty.
     */
    private val Captcha_REQUEST_CODE = 3333
    private var captchaInfo = ""

    /**
     * Loaded before setLocalLanguage runs. If the language is changed later, this message stays in
     * the language that was active at creation.
     */
    private var initErrMsg = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate and setContentView so the window starts with a translucent
        // navigation bar.
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        super.onCreate(savedInstanceState)

        initErrMsg = resources.getString(R.string.splashErrorTips)

        splashAtyVM = ViewModelProvider(this)[SplashAtyVM::class.java]
        observe(this, splashAtyVM)

        setContentView(R.layout.layout_splash_activity)

        rlMain = findViewById<RelativeLayout>(R.id.rlMain)
        rlPb = findViewById(R.id.rl_pb)
        ll_action = findViewById(R.id.ll_action)
        webView = findViewById<WebView>(R.id.webView)
        pb_web = findViewById<ProgressBar>(R.id.pb_web)

        but_skip = findViewById<Button>(R.id.but_skip)
        but_register = findViewById<Button>(R.id.but_register)

        // Channel data is read before the consent dialog so it is ready when
        // doRegisterByEncryption builds its payload.
        readData()

        // The flag is false on first launch. Agreeing stores true, so later launches go straight
        // to initInto. Disagreeing finishes without storing anything, so the dialog appears again
        // on the next launch.
        val isSplashVal = MMKV.defaultMMKV().decodeBool("is_splash_first", false)
        if (!isSplashVal) {
            val dialogSplash = SplashDialog(this)
            dialogSplash.showDialog(this)
            dialogSplash.setOnDialogClickListener(object : SplashDialog.ActivityLinkListener {
                override fun onAgreeClickListener() {
                    MMKV.defaultMMKV().encode("is_splash_first", true)
                    dialogSplash.dismiss()
                    initInto()
                }

                override fun onDisagreeClickListener() {
                    dialogSplash.dismiss()
                    finish()
                }
            })
        } else {
            initInto()
        }

    }

    /**
     * Stores the ChannelReader result in the companion object. doRegisterByEncryption later parses
     * it as JSON to read bd_vid.
     */
    private fun readData() {
        channelReaderData = ChannelReader.get(this)
        Log.i("LevelSplashActivity", "channelReaderData::$channelReaderData")
    }

    /**
     * Fills username, the OAID and the register key/IV, then continues to isNeedRegister. The flag
     * is passed straight through to isNeedRegister.
     */
    private fun initApplication(isNeedRegister: Boolean) {

        //用户信息
        username = Utils.getUniqueID(this)
        MainApplication.initUtil()

        var oaid = MainApplication.OAID
        Log.i("SplashActOAID", "OAID::$oaid::oaId.isEmpty()::${oaid.isEmpty()}")

        // The OAID is fetched only when none is cached and the device supports it. On an
        // unsupported device BaiduAction gets no OAID, and doRegisterByEncryption tries to fetch
        // it again.
        if (oaid.isEmpty()) {

            if (DeviceID.supportedOAID(this)) {
                oaid = DeviceIdentifier.getOAID(this)
                MainApplication.OAID = oaid
                BaiduAction.setOaid(oaid)
                BaiduAction.setPrivacyStatus(1)
            }
        } else {
            BaiduAction.setOaid(oaid)
            BaiduAction.setPrivacyStatus(1)
        }

        setLocalLanguage()

        val app = MainApplication.app
        // If the application object is null, or no signature is found below, no keys are set and
        // none of the later steps run.
        val clashManager = if (app != null) ClashManager(app).wrap() else null
        if (clashManager != null) {
            // Reads the SHA256 signing certificate of package com.pelvarel.vpn. The first entry is
            // the argument for every key getter on the manager.
            val list: MutableList<String> = AESUtil.getSingInfo(
                this, "com.pelvarel.vpn", "SHA256"
            )
            if (list.isNotEmpty()) {
                val targetSignature = list[0]

                //获取KEY
                val aesKey: String = clashManager.getSS1(targetSignature)
                //获取IV
                val aesIv: String = clashManager.getSS2(targetSignature)

                // registerKey and registerIv are used only to encrypt the registration payload.
                // KEY2 and IV2 are stored globally on MainApplication.
                registerKey = clashManager.getRegisterKey(targetSignature)
                registerIv = clashManager.getRegisterKiv(targetSignature)

                MainApplication.KEY2 = aesKey
                MainApplication.IV2 = aesIv

                val set = MMKV.defaultMMKV().decodeStringSet("router_host")

                // With no cached router_host set, the flow waits for the host lookup and continues
                // only if it succeeds; on failure it shows a toast and stays on this screen. With
                // a cached set, the lookup refreshes in the background and the flow continues at
                // once.
                if (set == null || set.size <= 0) {

                    SplashHelper(splashAtyVM).getHostWithFallback { isAvailable ->
                        MainScope().launch {
                            if (isAvailable) {
                                isNeedRegister(isNeedRegister)
                            } else {
                                RxToast.error(initErrMsg)
                            }
                        }
                    }

                } else {
                    //网络缓存
                    SplashHelper(splashAtyVM).getHostWithFallback { }

                    isNeedRegister(isNeedRegister)
                }
            }
        }


    }

    /**
     * Switches from the progress view to the captcha page. The lifecycleScope delay is cancelled
     * if the activity is destroyed before the 3 seconds pass.
     */
    private fun setWebView() {
        rlPb.visibility = View.INVISIBLE
        webView?.visibility = View.VISIBLE

        lifecycleScope.launch(Dispatchers.Main){
            delay(3000)
            com.pelvarel.vpn.common.log.Log.d("setWebView delay")
            but_skip?.visibility = View.VISIBLE
            but_register?.visibility = View.VISIBLE
        }

        val settings: WebSettings? = webView?.settings
        // Kotlin evaluates the infix and before !=. Debugging is therefore enabled only when flags
        // and FLAG_DEBUGGABLE is nonzero, that is, in debuggable builds.
        WebView.setWebContentsDebuggingEnabled(0 != applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE)
        settings?.setUseWideViewPort(true)
        settings?.setLoadWithOverviewMode(true)
        // LOAD_NO_CACHE makes the asset page load fresh each time setWebView runs.
        settings?.cacheMode = WebSettings.LOAD_NO_CACHE
        settings?.javaScriptEnabled = true
        settings?.domStorageEnabled = true
        // A bare WebViewClient keeps page navigation inside this WebView instead of handing it to
        // another app.
        webView?.webViewClient = object : WebViewClient() {}
        // The page reaches getVerifyResult through the JavaScript name CaptchaJsInterface.
        webView?.addJavascriptInterface(CaptchaJsInterface(), "CaptchaJsInterface");
        webView?.loadUrl("file:///android_asset/captcha.html");

    }


    /**
     * Applies the saved language. An empty or unknown value returns without change. Each known
     * value maps to one Locale, and updateLanguage writes the same value back to languageInfo.
     */
    private fun setLocalLanguage() {
        val curLanguage: String? =
            MMKV.defaultMMKV().decodeString("languageInfo", "")
        if (curLanguage.isNullOrEmpty()) return
        when (curLanguage) {
            "English" -> {

                val configuration: android.content.res.Configuration = resources.configuration
                configuration.locale = Locale.ENGLISH
                updateLanguage("English", Locale.ENGLISH)

            }
            "Chinese-CN" -> {
                val configuration: android.content.res.Configuration = resources.configuration
                configuration.locale = Locale.CHINA
                updateLanguage("Chinese-CN", Locale.CHINA)
            }
            "Chinese-HK" -> {
                val configuration: android.content.res.Configuration = resources.configuration
                configuration.locale = Locale("zh", "HK")

                updateLanguage("Chinese-HK", Locale("zh", "HK"))
            }
        }
    }


    /**
     * Runs after consent, either from the dialog or on later launches. Passing true means an
     * unregistered user registers at once instead of seeing the captcha page first.
     */
    fun initInto() {
        serStore.setYM(true)
        initApplication(true)
    }


    override fun onStarted() {
        super.onStarted()
    }


    /**
     * An already registered device (is_register true) shows the progress view and checks its
     * login. Otherwise the parameter chooses between registering now and showing the captcha page.
     */
    fun isNeedRegister(isNeedRegister: Boolean) {
        val invitationCode = "2220"
        if (invitationCode.isNotEmpty()) {
            if (MMKV.defaultMMKV().decodeBool("is_register", false)) {
                rlPb.visibility = View.VISIBLE
                but_skip?.visibility = View.INVISIBLE
                but_register?.visibility = View.INVISIBLE
                splashAtyVM.checkLogin()
            } else {
                if (isNeedRegister) {
                    doRegisterByEncryption()
                } else {
                    setWebView()
                }
            }

        } else {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }
    }

    /**
     * Synchronized on the activity because getVerifyResult calls this from the WebView's
     * JavaScript thread while dialogs and onActivityResult call it from the main thread.
     */
    @Synchronized
    fun doRegisterByEncryption() {

        var userAgent = System.getProperty("http.agent")
        Log.i("SplashRegister", "userAgent::$userAgent")

        // Falls back to a fresh WebView's user agent when the system http.agent property is
        // missing or shorter than 5 characters.
        if (userAgent == null || userAgent.isEmpty() || userAgent.length < 5) {
            userAgent = WebView(this).settings.userAgentString
        }

        var oaid = MainApplication.OAID

        Log.i(
            "SplashRegister",
            "OAID::$oaid" + "oaId.isEmpty()::${oaid.isEmpty()}" + "userAgent::$userAgent"
        )

        val equipmentModel = Utils.getEquipmentModel()

        Log.i("equipmentModel", "equipmentModel::$equipmentModel")

        // A second chance to get the OAID in case initApplication could not. If it is still
        // unavailable, the cached value is sent as is.
        if (oaid.isEmpty()) {
            if (DeviceID.supportedOAID(MainApplication.app)) {
                oaid = DeviceIdentifier.getOAID(MainApplication.app)
                MainApplication.OAID = oaid

                Log.i(
                    "doRegisterByEncryption",
                    "oaid::$oaid" + "OAID::${MainApplication.OAID}"
                )
            }
        }

        val json = JsonObject()
        json.addProperty("password", BZYConstants.defaultPassword)
        json.addProperty("checkPassword", BZYConstants.defaultPassword)
        json.addProperty("invitationCode", "2220")
        json.addProperty("clientIp", "127.0.0.1")
        json.addProperty("from", "5")
        json.addProperty("androidDevice", username)
        json.addProperty("userAgent", userAgent)
        json.addProperty("oaid", oaid)
        json.addProperty("equipmentModel", equipmentModel)
        json.addProperty("pkg", "com.pelvarel.vpn")

        Log.i("LevelSplashRegister", "channelReaderData::$channelReaderData")

        // Adds appBdVid only when the channel JSON has a non-empty bd_vid. Malformed JSON or a
        // missing key throws inside the try, is logged, and registration goes on without it.
        if (channelReaderData.isNotEmpty()) {
            try {
                baidu_bd_Vid = JSONObject(channelReaderData).getString("bd_vid")

                Log.i(
                    "LevelSplashRegisterVID",
                    "get baidu_bd_Vid::$baidu_bd_Vid" + " : isEmpty:" + baidu_bd_Vid.isNotEmpty()
                )

                if (baidu_bd_Vid.isNotEmpty()) {
                    Log.i(
                        "baidu_bd_Vid.isNotEmpty",
                        "get baidu_bd_Vid::$baidu_bd_Vid" + " : isEmpty:" + baidu_bd_Vid.isNotEmpty()
                    )

                    json.addProperty("appBdVid", baidu_bd_Vid)
                }
            } catch (e: Exception) {
                Log.i("ExceptionSplashRegister", "get baidu_bd_Vid::$e")
            }
        }

        if (captchaInfo.isNotEmpty()) {
            json.addProperty("captchaVerifyParam", captchaInfo)
        }

        // If either key is empty, no request is sent, so neither httpSuccess nor httpFailure fires
        // for REGISTER.
        if (registerKey.isNotEmpty() && registerIv.isNotEmpty()) {

            // The whole JSON is encrypted with the register key and IV, hex-encoded, and sent as a
            // single data parameter.
            val encrypt: ByteArray = AESUtil.RegisterEncrypt(json.toString(), registerKey, registerIv)
            val encryptData = AESUtil.byteArrayToHexStr(encrypt)
            val param = mutableMapOf<String, String>()
            param["data"] = encryptData

            splashAtyVM.registerByEncryption(param)
        }
    }

    override fun httpSuccess(httpStatus: HttpStatus.Success) {
        when (httpStatus.reqType) {

            HttpReqType.SplashBg -> {
                val startingBeans: StartingBeans = httpStatus.rsp as StartingBeans
                AppLog.i(
                    "SplashActivity",
                    "httpSuccess HttpReqType.SplashBg code===>${startingBeans.code}"
                )
                val data = startingBeans.data
                if (data != null) {
                    val isExist = data.exist
                    if (isExist) {
                        Log.d("SplashActivityStarting", "startingBeans.data!!.img::${data.img}")

                        // Loads the image as a bitmap and sets it as the root layout background
                        // once it is ready. Nothing changes when exist is false or data is null.
                        Glide.with(this).asBitmap()
                            .load(data.img)
                            .into(object : SimpleTarget<Bitmap?>() {
                                override fun onResourceReady(
                                    resource: Bitmap,
                                    transition: Transition<in Bitmap?>?
                                ) {
                                    val drawable = BitmapDrawable(resource)
                                    rlMain.setBackgroundDrawable(drawable)
                                }
                            })
                    }
                }

            }

            HttpReqType.CHECK_LOGIN -> {
                // Closes the domain dialog, if one is open, before acting on the response.
                dialogDoMainChoose?.dismiss()

                val rsp = httpStatus.rsp as CheckLoginRsp
                AppLog.i(
                    "SplashActivity",
                    "httpSuccess HttpReqType.CHECK_LOGIN code===>${rsp.code}"
                )
                // Code 0 saves the user fields and starts the version check. Missing fields
                // default to expired true, isPerfect true, period 0 and empty strings. Any other
                // code opens LoginActivity.
                when (rsp.code) {
                    0 -> {

                        val userInfo = rsp.data
                        if (userInfo != null) {
                            MainApplication.setUserInfo(userInfo)
                        }

                        val expired = rsp.data?.expired
                        val isPerfect = rsp.data?.isPerfect
                        val userCommand = rsp.data?.userCommand
                        val logSwitch = rsp.data?.logSwitch

                        //保存到本地
                        val mmkv = MMKV.defaultMMKV()
                        mmkv.encode("expired", expired ?: true)
                        mmkv.encode("vpn_valid_period", rsp.data?.vpnExpireTime ?: 0L)
                        mmkv.encode("isPerfect", isPerfect ?: true)
                        mmkv.encode("userCommand", userCommand ?: "")
                        mmkv.encode("logSwitch", logSwitch ?: "")

                        toMainPage()
                    }
                    else -> {
                        toLoginPage()
                    }
                }
            }

            HttpReqType.LOGIN -> {
                val rsp = httpStatus.rsp
                if (rsp is LoginRsp) {
                    AppLog.i("SplashActivity", "httpSuccess HttpReqType.LOGIN code===>${rsp.code}")
                    // Code "1000" stores the tokens and user id, then checks the login. Any other
                    // code offers a retry, which logs in again with the encrypted device username
                    // and default password.
                    if (rsp.code == "1000") {
                        val mmkv = MMKV.defaultMMKV()
                        com.pelvarel.vpn.common.log.Log.i(" HttpReqType.LOGIN token received")
                        mmkv.encode("token", rsp.data.vpnToken)
                        mmkv.encode("ph_token", rsp.data.phToken)
                        mmkv.encode("user_id", rsp.data.userId)

                        splashAtyVM.checkLogin()

                    } else {
                        MaterialDialog(this).show {
                            message(text = initErrMsg)
                            positiveButton(R.string.retry) {
                                // Credentials are encrypted with AESUtil.encrypt and hex-encoded,
                                // matching the form the register branch sends to login.
                                val phone: String =
                                    AESUtil.byteArrayToHexStr(
                                        AESUtil.encrypt(
                                            username
                                        )
                                    )
                                val pass: String =
                                    AESUtil.byteArrayToHexStr(
                                        AESUtil.encrypt(
                                            BZYConstants.defaultPassword
                                        )
                                    )

                                splashAtyVM.login(phone, pass)
                            }
                            negativeButton(R.string.cancel) {
                                it.dismiss()
                                finish()
                            }
                        }

                    }
                }
            }

            HttpReqType.REGISTER -> {

                dialogDoMainChoose?.dismiss()

                val rsp = httpStatus.rsp as RegisterRsp
                val data = rsp.data
                AppLog.i(
                    "SplashActivity",
                    "httpSuccess HttpReqType.REGISTER code===>${rsp.code}"
                )
                // Either success code saves the credentials and logs in. remember_username is the
                // returned phone number, or the device username when data or the phone number is
                // missing.
                if (rsp.code == "10000" || rsp.code == "200") {

                    if (data != null) {
                        if (data.phoneNumber.isNullOrEmpty()) {
                            //没有手机号，使用设备id，设备id注册成功
                            MMKV.defaultMMKV().encode("remember_username", username)
                        } else MMKV.defaultMMKV().encode("remember_username", data.phoneNumber)
                    } else MMKV.defaultMMKV().encode("remember_username", username)

                    MMKV.defaultMMKV().encode("remember_password", BZYConstants.defaultPassword)
                    MMKV.defaultMMKV().encode("is_register", true)

                    MMKV.defaultMMKV().encode("note_default_psw", true)

                    //登陆
                    val userNameStr: String =
                        AESUtil.byteArrayToHexStr(
                            AESUtil.encrypt(
                                MMKV.defaultMMKV().decodeString("remember_username")
                            )
                        )
                    val passWordStr: String =
                        AESUtil.byteArrayToHexStr(
                            AESUtil.encrypt(
                                BZYConstants.defaultPassword
                            )
                        )

                    val isInit = MMKV.defaultMMKV().decodeBool("is_initialization", true)
                    if (isInit) {
                        MMKV.defaultMMKV().encode("is_initialization", true)
                    }

                    splashAtyVM.login(userNameStr, passWordStr)

                } else if (rsp.code == "20062") {
                    rsp.message?.let { RxToast.error(it) }
                    if (data != null) {
                        if (data.phoneNumber.isNullOrEmpty()) {
                            //没有手机号，使用设备id
                            MMKV.defaultMMKV().encode("remember_username", username)
                        } else MMKV.defaultMMKV().encode("remember_username", data.phoneNumber)
                    } else MMKV.defaultMMKV().encode("remember_username", username)

                    startActivity(Intent(this, LoginActivity::class.java))
                    finish()
                } else if (rsp.code == "403") {
                    pb_web.visibility = View.INVISIBLE
                    rsp.message?.let { RxToast.error(it) }
                    if (webView?.visibility != View.VISIBLE) setWebView()
                    // The listener returns false, so the WebView still handles every touch itself.
                    webView?.setOnTouchListener { v, event -> false }
                }
                else {
                    // Any other code offers a dialog that re-runs the whole registration with the
                    // current captchaInfo.
                    MaterialDialog(this).show {
                        message(text = initErrMsg)
                        positiveButton(R.string.retry) {
                            doRegisterByEncryption()
                        }
                        negativeButton(R.string.cancel) {
                            it.dismiss()
                            finish()
                        }
                    }

                }
            }

            HttpReqType.App_VERION_CHECK -> {
                val rsp = httpStatus.rsp as AppVersionCheckRsp
                com.pelvarel.vpn.common.log.Log.i("App_VERION_CHECK ==>$rsp")
                AppLog.i(
                    "SplashActivity",
                    "httpSuccess HttpReqType.App_VERION_CHECK code===>${rsp.code}"
                )
                // For code 200 with data: a forced update shows a blocking dialog, an optional
                // upgrade shows a skippable one, and otherwise the main screen opens. If the
                // chosen update has an empty versionPath, or data is null, nothing further
                // happens. Any other code opens the main screen.
                when (rsp.code) {
                    200 -> {
                        val data = rsp.data
                        if (data != null) {
                            if (data.isForce) {
                                if (!TextUtils.isEmpty(data.versionPath)) {
                                    showUpdateDialog(
                                        data.versionPath!!,
                                        data.illustrate.orEmpty(),
                                        true
                                    )
                                }
                            } else if (data.isUpgrade) {
                                if (!TextUtils.isEmpty(data.versionPath)) {
                                    showUpdateDialog(
                                        data.versionPath!!,
                                        data.illustrate.orEmpty(),
                                        false
                                    )
                                }
                            } else {
                                startActivity(Intent(this, NewMainActivity::class.java))
                                finish()
                            }
                        }
                    }
                    else -> {
                        startActivity(Intent(this, NewMainActivity::class.java))
                        finish()
                    }
                }
            }
            else -> {
            }

        }
    }

    override fun httpFailure(httpStatus: HttpStatus.Failure) {
        when (httpStatus.reqType) {
            HttpReqType.LOGIN -> {
                AppLog.i(
                    "SplashActivity",
                    " httpFailure " + "  HttpReqType.LOGIN msg===>${httpStatus.msg}"
                )

                MaterialDialog(this).show {
                    message(text = initErrMsg)
                    positiveButton(R.string.confirm) {
                        val phone: String =
                            AESUtil.byteArrayToHexStr(
                                AESUtil.encrypt(
                                    username
                                )
                            )
                        val pass: String =
                            AESUtil.byteArrayToHexStr(
                                AESUtil.encrypt(
                                    BZYConstants.defaultPassword
                                )
                            )

                        splashAtyVM.login(phone, pass)
                    }
                    negativeButton(R.string.cancel) {
                        it.dismiss()
                        finish()
                    }
                }
            }

            HttpReqType.REGISTER -> {
                // Hides both progress indicators so the retry dialog or the next attempt starts
                // from a clear screen.
                rlPb.visibility = View.GONE
                pb_web.visibility = View.INVISIBLE

                com.pelvarel.vpn.common.log.Log.d("httpFailure  HttpReqType.REGISTER")
                AppLog.i(
                    "SplashActivity",
                    " httpFailure " + " HttpReqType.REGISTER msg===>${httpStatus.msg}"
                )

                // When switchServer2 returns true, registration is retried at once. Otherwise a
                // dialog offers retry or exit.
                if (switchServer2()) {
                    doRegisterByEncryption()
                } else {

                    val materialDialog = MaterialDialog(this)
                    materialDialog.cancelable(true)
                        .cornerRadius(res = R.dimen.dp_10)
                        .customView(
                            R.layout.splash_net_check_layout,
                            scrollable = false,
                            noVerticalPadding = true,
                            horizontalPadding = false
                        )

                    val content = materialDialog.getCustomView().findViewById<TextView>(R.id.tv_content)
                    content.text = "当前服务器异常,请点击重试从新加载应用!"

                    materialDialog.getCustomView().findViewById<TextView>(R.id.tv_cancel)
                        .setOnClickListener {
                            materialDialog.dismiss()
                            finish()
                        }
                    // The retry click re-runs registration without dismissing this dialog.
                    materialDialog.getCustomView().findViewById<TextView>(R.id.tv_sure)
                        .setOnClickListener { doRegisterByEncryption() }

                    materialDialog.show()

                }
            }

            HttpReqType.CHECK_LOGIN -> {
                com.pelvarel.vpn.common.log.Log.d("httpFailure  HttpReqType.CHECK_LOGIN")

                AppLog.i(
                    "SplashActivity",
                    " httpFailure " + "  HttpReqType.CHECK_LOGIN msg===>${httpStatus.msg}"
                )
                // Same pattern as registration: retry the login check when switchServer2 returns
                // true. Otherwise the stored key is cleared and LoginActivity opens.
                if (switchServer2()) {
                    splashAtyVM.checkLogin()

                } else {
                    MMKV.defaultMMKV()
                        .removeValueForKey("MMKV_KEY_Switch_Finsh_Set")
                    toLoginPage()
                }

            }
            // A failed version check does not block start-up; the main screen opens anyway.
            HttpReqType.App_VERION_CHECK -> {
                startActivity(Intent(this, NewMainActivity::class.java))
                finish()
            }
            else -> {
            }
        }
    }

    /**
     * Checks each needed permission and updates the shared denied set. Example: needing {A, B}
     * with A denied leaves {A} and returns false; once A is granted a later call removes it and
     * returns true. Entries left from earlier calls with other sets still count.
     */
    private fun checkPermissions(needPermissions: HashSet<String>): Boolean {
        for (permission in needPermissions) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    permission
                ) == PackageManager.PERMISSION_DENIED
            ) {
                deniedPermissions.add(permission)
            } else {
                // 已经允许权限的则从deniedPermissions中移除
                deniedPermissions.remove(permission)
            }
        }
        return deniedPermissions.isEmpty()
    }


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {

        Log.e("data", "onRequestPermissionsResult requestCode==> $requestCode")
        for (i in permissions.indices) {
            Log.e("data", "onRequestPermissionsResult permissions ==> ${permissions[i]}")
        }
        for (i in grantResults.indices) {
            Log.e("data", "onRequestPermissionsResult grantResults==> ${grantResults[i]}")
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val needRequestPermissionList = HashSet<String>()
        if (requestCode == PERMISSION_REQUEST_CODE) {
            for (i in permissions.indices) {
                val permission = permissions[i]
                // A permission that may still show a rationale is not added. One denied without a
                // rationale (declined with do-not-ask-again) is added and needs the settings
                // screen.
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        permission
                    )
                ) {
                    needRequestPermissionList.remove(permission)

                } else {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        needRequestPermissionList.remove(permission) // 已经授权
                    } else {
                        needRequestPermissionList.add(permission)
                    }
                }

            }
        }

        if (needRequestPermissionList.isNotEmpty()) {

            // Re-checks against the shared denied set. If it is empty, registration proceeds
            // despite the denial result.
            if (checkPermissions(mPermissions)) {
                isNeedRegister(true)
            } else {

                val text = StringBuilder()

                for (item: String in needRequestPermissionList) {

                    // Builds the dialog text only for permissions that are also in
                    // deniedPermissions, one bracketed label per permission.
                    when (item) {
                        Manifest.permission.READ_PHONE_STATE -> {
                            if (deniedPermissions.contains(Manifest.permission.READ_PHONE_STATE)) {
                                text.append("【手机信息】")
                            } else {
                                needRequestPermissionList.remove(item)
                            }
                        }
                        Manifest.permission.ACCESS_WIFI_STATE -> {
                            if (deniedPermissions.contains(Manifest.permission.ACCESS_WIFI_STATE)) {
                                text.append("【访问WIFI信息】")
                            } else {
                                needRequestPermissionList.remove(item)
                            }
                        }
                    }
                }


                val cancelDialog = RxDialogSureCancel(this)
                cancelDialog.setContent("需要${text}权限，由于您设置了不再提示，需要手动开启权限！")

                cancelDialog.setCancelListener {
                    cancelDialog.cancel()
                    finish()
                }

                // Opens this app's details page in system settings. The return arrives in
                // onActivityResult with PERMISSION_SETTING_REQUEST_CODE.
                cancelDialog.setSureListener {
                    val intent = Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    )
                    intent.data = Uri.fromParts("package", packageName, null)
                    startActivityForResult(intent, PERMISSION_SETTING_REQUEST_CODE)
                }

                cancelDialog.show()

                Logger.i(
                    needRequestPermissionList.size.toString() + "需要" + text + "权限，由于您设置了不再提示，需要手动开启权限！"
                )

            }
        } else {
            // Nothing was permanently denied. Registration continues if every permission is
            // granted; otherwise the activity closes.
            if (checkPermissions(mPermissions)) {
                isNeedRegister(true)
            } else {
                finish()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        com.pelvarel.vpn.common.log.Log.d("onActivityResult requestCode==>$requestCode")

        // Returning from settings either continues to registration or asks again only for the
        // permissions still denied.
        if (requestCode == PERMISSION_SETTING_REQUEST_CODE) {
            if (checkPermissions(mPermissions)) {
                isNeedRegister(true)
            } else {
                requestPermissions(
                    deniedPermissions.toTypedArray(),
                    PERMISSION_REQUEST_CODE
                )
            }
        } else if (requestCode == Captcha_REQUEST_CODE) {
            // Takes the captcha result from the returned extras and registers again with it.
            captchaInfo = data?.extras?.getString(BZYConstants.REQUEST_CODE_Captcha_Result_Key).toString()
            com.pelvarel.vpn.common.log.Log.d("onActivityResult captchaInfo==>$captchaInfo")

            doRegisterByEncryption()
        }

    }


    /**
     * Only starts the version check. The App_VERION_CHECK result in httpSuccess or httpFailure
     * decides where to navigate.
     */
    private fun toMainPage() {
        splashAtyVM.appCheck()

    }

    private fun toLoginPage() {

        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }


    /**
     * Persists the choice and applies the locale to this activity's resources through the
     * deprecated updateConfiguration. Strings loaded after this call use the new locale.
     */
    fun updateLanguage(language: String, locale: Locale) {
        MMKV.defaultMMKV().encode("languageInfo", language)

        val dm = resources.displayMetrics
        val config = resources.configuration
        config.locale = locale
        resources.updateConfiguration(config, dm)
    }


    /***
     * 显示更新对话框
     * @param url
     * @param isForce
     */
    private fun showUpdateDialog(url: String, illustrate: String, isForce: Boolean) {

        // An empty URL shows an error toast and returns without a dialog. An empty description
        // falls back to the NewVersion string.
        if (TextUtils.isEmpty(url)) {
            val downloadEmpty = resources.getString(R.string.downloadEmpty)
            RxToast.error(downloadEmpty)
            return
        }
        var illustrate: String = illustrate

        //如果后台没有接口的话，弹出本地dialog提示
        if (TextUtils.isEmpty(illustrate)) {
            illustrate = resources.getString(R.string.NewVersion)
        }
        // The dialog callbacks fill these two locals. onSkipMainChoose then reads them to decide
        // between finishing and continuing.
        var isForceUpdate = false
        var exitBtn: String? = ""

        val mDialogAppVersion = DialogAppVersion(this,
            illustrate,
            url,
            isForce,
            object : DialogAppVersion.OnClickListener {
                override fun onForceUpdate() {
                    isForceUpdate = true
                }

                override fun onExitBtn(str: String?) {
                    exitBtn = str
                }

                // After the installer is launched, a forced update also finishes this activity so
                // the old version cannot be used.
                override fun onInstallApk(filePath: String?) {
                    installApk(filePath!!)
                    if (!(TextUtils.isEmpty(filePath))) {
                        if (isForce) {
                            finish()
                        }
                    }
                }

                override fun onSkipMainChoose() {
                    // Without a forced update: the exit and App_VERION_Str14 labels finish; the
                    // App_VERION_Str3 label queries the splash background and opens the main
                    // screen. With a forced update only the exit label finishes.
                    if (!isForceUpdate) {
                        if (exitBtn == resources.getString(R.string.exit) || exitBtn == resources.getString(
                                R.string.App_VERION_Str14
                            )
                        ) {
                            finish()
                        } else if (exitBtn == resources.getString(R.string.App_VERION_Str3)) {

                            splashAtyVM.queryStartingBackground()


                            AppLog.i("onSkipMainChoose","Utils.getUniqueID(this)，然后跳转主页" )
                            startActivity(Intent(this@SplashActivity, NewMainActivity::class.java))
                            finish()
                        }
                    } else {
                        if (exitBtn == resources.getString(R.string.exit)) {
                            finish()
                        }
                    }
                }
            })

        mDialogAppVersion.show()

    }

    /***
     * 安装App
     * @param filePath
     */
    fun installApk(filePath: String) {
        val file = File(filePath)
        // From Android N on, file URIs cannot be shared with other apps, so a FileProvider content
        // URI is built. Its authority, packageName plus .fileprovider, must match the provider
        // declared for this app.
        val fileUri: Uri? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                /*7.0以上要通过FileProvider将File转化为Uri*/
                FileProvider.getUriForFile(
                    this,
                    this.applicationContext.packageName + ".fileprovider",
                    file
                )
            } else {
                /*7.0以下则直接使用Uri.fromFile转化为Uri*/
                Uri.fromFile(file)
            }

        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(fileUri, "application/vnd.android.package-archive")

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The read grant lets the package installer open the content URI built above.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(intent)
    }

    /**
     * 通过webView实现验证码
     */
    inner class CaptchaJsInterface {
        /**
         * WebView calls this on its own JavaScript thread, not the main thread. The progress-bar
         * change is therefore posted through the activity's launch, while the synchronized
         * doRegisterByEncryption runs on this thread. Returning true tells the page the result was
         * taken.
         */
        @JavascriptInterface
        fun getVerifyResult(verifyResult: String): Boolean {
            com.pelvarel.vpn.common.log.Log.d("verifyResult==>$verifyResult")

            captchaInfo = verifyResult
            this@SplashActivity.launch {
                pb_web.visibility = View.VISIBLE
            }
            doRegisterByEncryption()
            return true
        }
    }


    /**
     * Shared by every instance and kept for the life of the process, so values survive when this
     * activity is recreated.
     */
    companion object {

        /**
         * Set in initApplication. Any read before that throws
         * UninitializedPropertyAccessException, so register and login must not run before it.
         */
        lateinit var username: String

        /**
         * Empty until initApplication reads them from the service. While either is empty,
         * doRegisterByEncryption sends nothing.
         */
        var registerKey = ""
        var registerIv = ""

        //拿到渠道数据
        var channelReaderData = ""
        /**
         * Filled from the channel data's bd_vid during registration and sent as appBdVid when not
         * empty.
         */
        var baidu_bd_Vid = ""

    }


}
