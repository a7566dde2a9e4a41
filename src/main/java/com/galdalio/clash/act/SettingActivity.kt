/*
 * Runs the settings screen: initView binds each row to a click handler, and initData creates the
 * shared MainAtyVM and shows the saved proxy mode. A log upload has two steps. The click shows a
 * loading state and asks mainAtyVM for upload parameters. The answer arrives in httpSuccess, which
 * passes the STS credentials to upBehaviorLog, and that method puts the local log file into OSS
 * and ends the loading state. A language change goes through changeSwitch, then showBottomDialog,
 * then updateActivity, which restarts the app at SplashActivity. Logout and account deletion end
 * in the cleanUserInfo extension, which wipes MMKV session keys, stops clash and restarts at
 * LoginActivity. Most decisions read the static flag NewAccFragment.clashRunning and keys in the
 * default MMKV instance.
 */
package com.galdalio.clash.act

import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.pelvarel.vpn.common.util.getIntent
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.entity.LanguageInfoEntity
import com.galdalio.clash.fragment.NewAccFragment
import com.galdalio.clash.levellog.AppLog
import com.galdalio.clash.levellog.LogcatService
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.AppVersionCheckRsp
import com.galdalio.clash.net.http.entity.ParamData
import com.galdalio.clash.net.http.entity.UploadParamData
import com.galdalio.clash.util.CommonUtils
import com.galdalio.clash.util.DataUtils
import com.galdalio.clash.util.Utils
import com.galdalio.clash.util.stopClashService
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.adapter.LanguageAdapter
import com.galdalio.clash.view.dialog.DialogBandChoose
import com.galdalio.clash.view.dialog.DialogDoMainChoose
import com.galdalio.clash.view.dialog.DialogSureCancelLogOut
import com.galdalio.clash.vm.MainAtyVM
import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SettingActivity : BaseActivity() {

    private lateinit var aiBack: AppCompatImageView
    private lateinit var clDeleteUser: ConstraintLayout
    private lateinit var clChangePsw: ConstraintLayout
    private lateinit var clLanguageSwitching: ConstraintLayout
    private lateinit var clSwitching: ConstraintLayout
    private lateinit var clModel: ConstraintLayout
    private lateinit var clyszc: ConstraintLayout
    private lateinit var clServiceTerms: ConstraintLayout
    private lateinit var clInit: ConstraintLayout
    private lateinit var tvExit: TextView
    var getNodeTimeOutNum = 10
    private lateinit var tvModeName: TextView

    /**
     * Assigned in initData. The click handlers read it, so if any code touches it before initData
     * runs, lateinit throws UninitializedPropertyAccessException.
     */
    lateinit var mainAtyVM: MainAtyVM

    private lateinit var clUpLoad: ConstraintLayout

    /**
     * The order matters: the layout must be inflated before findViewById in initView works, and
     * initView must run before initData because initData writes to tvModeName.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        initView()
        initData()
    }

    private fun initData() {
        // ViewModelProvider(this) scopes the view model to this activity, so the same instance
        // survives configuration changes and is shared by every handler here.
        mainAtyVM = ViewModelProvider(this).get(MainAtyVM::class.java)
        observe(this, mainAtyVM)

        // A missing key reads as false, so a user who never chose a mode sees the intelligent mode
        // label.
        val globalModel = MMKV.defaultMMKV().decodeBool("global_model", false)
        if (!globalModel) {
            tvModeName.text = resources.getString(R.string.IntelligentMode)
        } else {
            tvModeName.text = resources.getString(R.string.GlobalMode)
        }

    }

    private fun initView() {
        aiBack = findViewById(R.id.aiBack)
        clModel = findViewById(R.id.clModel)
        clDeleteUser = findViewById(R.id.clDeleteUser)
        clChangePsw = findViewById(R.id.clChangePsw)
        clLanguageSwitching = findViewById(R.id.clLanguageSwitching)
        clSwitching = findViewById(R.id.clSwitching)
        clInit = findViewById(R.id.clInit)
        clyszc = findViewById(R.id.clyszc)
        clServiceTerms = findViewById(R.id.clServiceTerms)
        tvExit = findViewById(R.id.tvExit)
        tvModeName = findViewById(R.id.tvModeName)

        clUpLoad = findViewById(R.id.clUpLoad)

        // The upload runs only when both checks pass: clash is not running in global mode, and a
        // log file exists. In every other case a toast is shown and no loading state starts.
        clUpLoad.setOnClickListener {
            AppLog.i("LogcatService", "点击日志上传按钮===>")

            val isGlobalModel = MMKV.defaultMMKV().decodeBool("global_model", false)

            // checkVPN only logs diagnostics, and only on a background coroutine when clash is
            // running. Its results do not feed the decision below.
            checkVPN()

            // The upload is blocked only when both conditions hold. With clash running in
            // intelligent mode, or clash stopped, the upload goes ahead.
            if (NewAccFragment.clashRunning && isGlobalModel) {
                RxToast.info("全局模式暂不支持上传日志,请切换到全局模式或关闭加速!")
            } else {
                // The path is filesDir/applogs/<process name>.log, so a process named "a.b" gives
                // applogs/a.b.log. httpSuccess rebuilds the same path, and the two must stay
                // identical.
                val store = File(filesDir, "applogs")
                val uploadFile = File(store, Application.getProcessName() + ".log")
                if (uploadFile.exists()) {
                    val content = resources.getString(R.string.UploadingInProgress)
                    // This loading state is cleared later by httpFailure, by the failing branches
                    // of httpSuccess, or by the OSS callbacks in upBehaviorLog.
                    showLoading(content, this)
                    mainAtyVM.getUploadParameters()
                    stopService(getIntent(LogcatService::class))
                } else {
                    RxToast.info("暂时未采集到相关日志数据")
                }
            }

        }

        // The code only ever makes this row visible, so its hidden state comes from the layout
        // default.
        if (NewAccFragment.isVisibility) {
            clModel.visibility = View.VISIBLE
        }

        aiBack.setOnClickListener {
            finish()
        }

        clDeleteUser.setOnClickListener {
            val dialogSureCancelLogOut = DialogSureCancelLogOut(this)
            dialogSureCancelLogOut.showDialog(this)
            dialogSureCancelLogOut.setOnDialogClickListener(
                SettingLogoutListener(
                    this,
                    dialogSureCancelLogOut
                )
            )
        }

        clChangePsw.setOnClickListener {
            startActivity(Intent(this, ChangePwdActivity::class.java))
        }

        clLanguageSwitching.setOnClickListener {
            changeSwitch()
        }

        // Switching the source is refused while clash is running. Otherwise the domain lookup in
        // showDomainList starts.
        clSwitching.setOnClickListener {
            Log.i("SourceSwitching", "clashRunning::${NewAccFragment.clashRunning}")
            if (NewAccFragment.clashRunning) {
                RxToast.info(getString(R.string.SwitchingSource))
            } else {
                val switching = getString(R.string.Switching)
                RxToast.info(switching)
                showDomainList()
            }
        }


        clInit.setOnClickListener {

            AppLog.i("LogcatService", "点击初始化按钮===>")
            // The guards run in order: an expired account, then a running clash, then a missing
            // subscription URL. Each one shows a toast and returns before the loading state is
            // shown.
            if (checkExpire()) {
                val contentExpire = resources.getString(R.string.AccountExpired)
                RxToast.info(contentExpire)
                return@setOnClickListener
            }

            if (NewAccFragment.clashRunning) {
                RxToast.info("请关闭加速后在进行初始化操作")
                return@setOnClickListener
            }

            if (TextUtils.isEmpty(NewMainActivity.subUrl)) {
                val content = resources.getString(R.string.tooFast)
                RxToast.success(content)
                return@setOnClickListener
            }

            val content = resources.getString(R.string.UnderRepair)
            showLoading(content, this)
            // The repair work runs on the IO dispatcher and ends the loading state itself.
            launch(Dispatchers.IO) {
                repairProfiles()
            }


        }

        // Both agreement rows open the same activity. The "agreement" extra alone picks which
        // document it shows.
        clyszc.setOnClickListener {
            val intent = Intent(this, AgreementAndPrivacyActivity::class.java)
            intent.putExtra("agreement", "privacy_agreement")
            startActivity(intent)
        }

        clServiceTerms.setOnClickListener {
            val intent = Intent(this, AgreementAndPrivacyActivity::class.java)
            intent.putExtra("agreement", "user_agreement")
            startActivity(intent)
        }


        tvExit.setOnClickListener {
            AppLog.i("LogcatService", "点击退出按钮===>")

            // Account names that are an email or a phone number log out at once. Any other name
            // gets a dialog that offers either exit or binding to an email or phone.
            val aUserName = MMKV.defaultMMKV().decodeString("remember_username", "")!!

            if (Utils.isEmail(aUserName) || Utils.isPhoneNumber(aUserName)) {
                cleanUserInfo(mainAtyVM)
                return@setOnClickListener
            }


            // The dialog can be dismissed by tapping outside or pressing back, and that path
            // leaves the user logged in.
            val dialog = MaterialDialog(this)
            dialog.cancelable(true)
            dialog.cornerRadius(res = R.dimen.dp_10)
                .customView(R.layout.user_bing_exit, null, false, true, false, false)
            dialog.getCustomView().findViewById<TextView>(R.id.tvExitBt).setOnClickListener {
                AppLog.i("LogcatService", "点击退出按钮")
                cleanUserInfo(mainAtyVM)
                dialog.dismiss()
            }
            dialog.getCustomView().findViewById<TextView>(R.id.tvBindingBt).setOnClickListener {
                AppLog.i("LogcatService", "点击绑定按钮")
                showBingDialogChoose()
                dialog.dismiss()
            }
            dialog.show()


        }

        aiBack.setOnClickListener {
            finish()
        }

    }

    /**
     * Removes only the node selection and subscription URL keys. cleanUserInfo removes these three
     * as well as the tokens and the current node.
     */
    fun cleanNodeMmkv() {
        MMKV.defaultMMKV().removeValueForKey("node_select_name_key")
        MMKV.defaultMMKV().removeValueForKey("NODE_All_ITEM_NAME_KEY")
        MMKV.defaultMMKV().removeValueForKey("PROFILE_SUB_URL")
    }

    /**
     * Returns false only when the stored period is positive and not earlier than the current time
     * in milliseconds. A missing key, zero or a negative value counts as expired. For example, a
     * period 5000 ms ahead of now returns false, and 0 returns true.
     */
    private fun checkExpire(): Boolean {
        val validPeriod = MMKV.defaultMMKV().decodeLong("vpn_valid_period")
        if (validPeriod > 0) {
            val nowTime = System.currentTimeMillis()
            com.pelvarel.vpn.common.log.Log.d("validPeriod==>${validPeriod}, nowTime==>${nowTime}")
            if (validPeriod >= nowTime) {
                return false
            }
        }
        return true
    }

    /**
     * The dialog is shown before its RecyclerView is looked up. The !! throws if the inflated
     * layout lacks RvLanguage. The listener receives the current configuration and the dialog so a
     * choice can apply the locale and close the sheet.
     */
    private fun showBottomDialog(languageInfoList: List<LanguageInfoEntity>) {
        val mBottomSheetDialog =
            BottomSheetDialog(this, R.style.BottomSheetDialog)
        val inflate = View.inflate(this, R.layout.language_switching_layout, null)
        mBottomSheetDialog.setContentView(inflate)
        mBottomSheetDialog.show()
        val ivClose = inflate.findViewById<View>(R.id.IVClose)
        ivClose.setOnClickListener { view: View? ->
            mBottomSheetDialog.dismiss()
        }
        val mRecyclerLanguage: RecyclerView = mBottomSheetDialog.findViewById(R.id.RvLanguage)!!
        mRecyclerLanguage.layoutManager = LinearLayoutManager(this)
        val languageAdapter = LanguageAdapter()
        languageAdapter.notifyAdapter(languageInfoList, this)
        mRecyclerLanguage.adapter = languageAdapter
        val config = resources.configuration
        languageAdapter.setListener(LanguageClickListener(config, this, mBottomSheetDialog))
    }

    /**
     * Saves the language key that changeSwitch reads back, then updates the resources'
     * configuration in place. Restarting at SplashActivity with NEW_TASK and CLEAR_TASK drops
     * every existing screen, so everything is rebuilt with the new locale.
     */
    fun updateActivity(language: String, locale: Locale) {
        MMKV.defaultMMKV().encode("languageInfo", language)
        val res =
            resources //this是Activity、Fragment、Service、Application、ContentProvider，这里也决定了修改的是App的还是Activity独有的
        val metrics = res.displayMetrics
        val config = res.configuration
        config.locale = locale
        res.updateConfiguration(config, metrics)
        val intent = Intent(this, SplashActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }


    override fun httpLoading(httpStatus: HttpStatus.Loading) {
        super.httpLoading(httpStatus)
    }

    /**
     * Every failed request hides the loading state, whatever its type, so an upload whose
     * parameter request fails does not stay stuck loading.
     */
    override fun httpFailure(httpStatus: HttpStatus.Failure) {
        hideLoading()
    }

    /**
     * The result is dispatched on reqType. Only the upload parameter and logout/deletion requests
     * are handled, and every other type is ignored.
     */
    override fun httpSuccess(httpStatus: HttpStatus.Success) {

        when (httpStatus.reqType) {
            HttpReqType.UploadParameters -> {
                val data = httpStatus.rsp as UploadParamData
                // A code of 1000 means the credentials came back. Any other code, or a log file
                // deleted in the meantime, just hides the loading state without uploading.
                if (data.code == 1000) {
                    val store = File(filesDir, "applogs")
                    val uploadFile = File(store, Application.getProcessName() + ".log")
                    val aUserName = MMKV.defaultMMKV().decodeString("remember_username", "")!!
                    // The pattern gives a 14-digit timestamp that makes each upload's object key
                    // unique per second.
                    val currentTime =
                        SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(Date())

                    if (uploadFile.exists()) {
                        // The !! throws if the response has no data. The key takes the form
                        // app/errlog/com.pelvarel.vpn/<user>/<user>_<timestamp>.txt, so a user
                        // "abc" gets .../abc/abc_<14 digits>.txt.
                        upBehaviorLog(
                            data.data!!,
                            uploadFile.path,
                            "app/errlog/com.pelvarel.vpn/$aUserName/" + aUserName + "_" + currentTime + ".txt"
                        )
                    } else {
                        hideLoading()
                    }


                } else {
                    hideLoading()
                }
            }

            HttpReqType.LogOutDel -> {
                val data = httpStatus.rsp as AppVersionCheckRsp
                // Only a 200 code logs the user out. On any other code nothing happens here.
                if (data.code == 200) {
                    com.pelvarel.vpn.common.log.Log.d("back  data::${httpStatus.rsp}")
                    cleanUserInfo(mainAtyVM)
                }
            }

            else -> {}
        }
    }


    private var timerJob: Job? = null

    private fun finishInit() {
        timerJob?.cancel()
        runOnUiThread {
            hideLoading()
            val content = resources.getString(R.string.RepairCompletedInit)
            RxToast.info(content)
        }
    }


    private fun errInit() {
        runOnUiThread {
            hideLoading()
            val content = resources.getString(R.string.FixTimeout)
            RxToast.error(content)
        }
    }


    private fun startTimer() {

        getNodeTimeOutNum = 10

        timerJob = launch {
            repeat(10) {
                getNodeTimeOutNum--
                com.pelvarel.vpn.common.log.Log.d("GetNodeTimeOutNum==>${getNodeTimeOutNum}")
                delay(1_000)
            }
            errInit()
        }
    }


    /**
     * 上传日志
     */
    private fun upBehaviorLog(data: ParamData, filePath: String, dirStr: String) {
        // If the response has no credentials object, all three values are null and are passed to
        // the provider as they are.
        val accessKeyId = data.credentials?.accessKeyId
        val accessKeySecret = data.credentials?.accessKeySecret
        val securityToken = data.credentials?.securityToken

        val credentialProvider = OSSStsTokenCredentialProvider(
            accessKeyId,
            accessKeySecret,
            securityToken
        )
        // The endpoint can be overridden by the "clash.oss.endpoint" system property. Otherwise
        // the built-in default is used.
        val oss = OSSClient(
            applicationContext, System.getProperty("clash.oss.endpoint", "oss-cn-hongkong.aliyuncs.com"),
            credentialProvider
        )
        Log.i("uploadForAliOss", "filePath::::${filePath} dirStr:::$dirStr ")
        val put = PutObjectRequest(
            "example-bucket",
            dirStr, filePath
        );

        // 设置进度回调
        put.progressCallback = OSSProgressCallback<PutObjectRequest> { request, currentSize, totalSize ->
                com.pelvarel.vpn.common.log.Log.i("progressCallback==>  currentSize: $currentSize totalSize: $totalSize")
            }

        oss.asyncPutObject(put, object : OSSCompletedCallback<PutObjectRequest?, PutObjectResult> {
            override fun onSuccess(request: PutObjectRequest?, result: PutObjectResult) {
                com.pelvarel.vpn.common.log.Log.i("PutObjectRequest result.statusCode: ${result.statusCode}")

                // The local log is deleted only after a 200 status. Any other status or failure
                // keeps the file, so a later tap can upload it again.
                if (result.statusCode == 200) {
                    runOnUiThread {
                        hideLoading()
                        val deleteFile = DataUtils.deleteFile(filePath)
                        com.pelvarel.vpn.common.log.Log.i("PutObjectRequest deleteFile $deleteFile")
                        val content: String =
                            resources.getString(R.string.BehaviorLogSuccessfully)
                        RxToast.info(content)
                    }

                } else {
                    hideLoading()
                }
            }

            // The UI is reset and an error toast is shown first. Then the client and service
            // exception details are written to the log.
            override fun onFailure(
                request: PutObjectRequest?,
                clientException: ClientException?,
                serviceException: ServiceException?
            ) {
                //请求异常
                runOnUiThread {
                    hideLoading()
                    val content = resources.getString(R.string.BehaviorLogError)
                    RxToast.error(content)
                }
                clientException?.printStackTrace();
                // 服务异常
                if (serviceException != null) {
                    Log.e("ErrorCode", serviceException.errorCode);
                    Log.e("RequestId", serviceException.requestId);
                    Log.e("HostId", serviceException.hostId);
                    Log.e("RawMessage", serviceException.rawMessage);
                }
            }
        })
    }


    /**
     * Runs the domain lookup on behalf of the switching row. showDomainDialog receives only
     * whether the lookup succeeded.
     */
    private fun showDomainList() {
        try {
            // The host lookup sits inside the try, so a failure there is only printed.
            // The result is handed to the main thread through MainScope before the domain choice
            // is applied.
            val helper = SplashHelper(mainAtyVM)
            helper.getHostWithFallback { isSuccess ->
                MainScope().launch {
                    showDomainDialog(isSuccess)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    var dialogDoMainChoose: DialogDoMainChoose? = null

    /**
     * A dialog still showing when its activity is destroyed leaks its window, so the domain dialog
     * is dismissed here.
     */
    override fun onDestroy() {
        super.onDestroy()
        dialogDoMainChoose?.apply {
            if (isShowing) {
                dismiss()
                dialogDoMainChoose = null
            }
        }
    }

    /**
     * With no saved choice, the list follows the system locale. "en" marks English as current,
     * "zh" with country "HK" marks traditional Chinese, and any other locale, such as zh-TW, marks
     * simplified Chinese. A saved value must be "Chinese-CN", "Chinese-HK" or "English". Any other
     * saved value leaves the list empty and the sheet shows no rows. Every non-empty list holds
     * ids 1, 2 and 3 in that order, with exactly one flagged as current.
     */
    private fun changeSwitch() {
        val languageInfo = MMKV.defaultMMKV().decodeString("languageInfo", "")
        val languageInfoList: MutableList<LanguageInfoEntity> = ArrayList()
        if (languageInfo.isNullOrEmpty()) {
            //首次进入
            val config = resources.configuration
            val language = config.locale.language
            val country = config.locale.country
            if (language == "en") {
                val simplifiedChinese = LanguageInfoEntity(1, "中文简体", "Chinese CN", false)
                val traditionalChinese =
                    LanguageInfoEntity(2, "中文繁体", "Traditional Chinese(Hong Kong)", false)
                val english =
                    LanguageInfoEntity(3, "English", "Current language", true)
                languageInfoList.add(simplifiedChinese)
                languageInfoList.add(traditionalChinese)
                languageInfoList.add(english)
            } else if (language == "zh" && country == "HK") {
                val simplifiedChinese = LanguageInfoEntity(1, "中文简体", "中文簡體", false)
                val traditionalChinese = LanguageInfoEntity(2, "中文繁体", "當前語言", true)
                val english = LanguageInfoEntity(3, "English", "英语", false)
                languageInfoList.add(simplifiedChinese)
                languageInfoList.add(traditionalChinese)
                languageInfoList.add(english)
            } else {
                val simplifiedChinese = LanguageInfoEntity(1, "中文简体", "当前语言", true)
                val traditionalChinese = LanguageInfoEntity(2, "中文繁体", "中文繁体", false)
                val english = LanguageInfoEntity(3, "English", "英文", false)
                languageInfoList.add(simplifiedChinese)
                languageInfoList.add(traditionalChinese)
                languageInfoList.add(english)
            }
        } else {
            when (languageInfo) {
                "Chinese-CN" -> {
                    val simplifiedChinese = LanguageInfoEntity(1, "中文简体", "当前语言", true)
                    val traditionalChinese = LanguageInfoEntity(2, "中文繁体", "中文繁体", false)
                    val english = LanguageInfoEntity(3, "English", "英文", false)
                    languageInfoList.add(simplifiedChinese)
                    languageInfoList.add(traditionalChinese)
                    languageInfoList.add(english)
                }

                "Chinese-HK" -> {
                    val simplifiedChinese = LanguageInfoEntity(1, "中文简体", "中文簡體", false)
                    val traditionalChinese = LanguageInfoEntity(2, "中文繁体", "當前語言", true)
                    val english = LanguageInfoEntity(3, "English", "英语", false)
                    languageInfoList.add(simplifiedChinese)
                    languageInfoList.add(traditionalChinese)
                    languageInfoList.add(english)
                }

                "English" -> {
                    val simplifiedChinese = LanguageInfoEntity(1, "中文简体", "Chinese-CN", false)
                    val traditionalChinese =
                        LanguageInfoEntity(2, "中文繁体", "Traditional Chinese(Hong Kong)", false)
                    val english =
                        LanguageInfoEntity(3, "English", "Current language", true)
                    languageInfoList.add(simplifiedChinese)
                    languageInfoList.add(traditionalChinese)
                    languageInfoList.add(english)
                }
            }
        }
        showBottomDialog(languageInfoList)
    }

    /**
     * Refreshes the mode label after the proxy mode screen returns. The label is reloaded from
     * MMKV whatever resultCode comes back.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == NewAccFragment.Proxy_Mode_REQUEST_CODE) {
            val globalModel = MMKV.defaultMMKV().decodeBool("global_model", false)
            if (!globalModel) {
                tvModeName.text = resources.getString(R.string.IntelligentMode)
            } else {
                tvModeName.text = resources.getString(R.string.GlobalMode)
            }
        }
    }

    /**
     * isPhone tells BandPhoneActivity whether to bind a phone or an email. The chooser dialog
     * closes once the activity is started.
     */
    private fun showBingDialogChoose() {
        val dialogBandChoose = DialogBandChoose(this)
        dialogBandChoose.setOnBandClickListener(object : DialogBandChoose.OnBandClickListener {
            override fun onBandClick(isPhone: Boolean) {
                val intent = Intent(CommonUtils.getApp(), BandPhoneActivity::class.java)
                intent.putExtra("isPhone", isPhone)
                startActivity(intent)
                dialogBandChoose.dismiss()
            }

        })
        dialogBandChoose.show()
    }


    /**
     * The network checks run on Dispatchers.IO because blocking HTTP calls on the main thread
     * raise NetworkOnMainThreadException. Their results are only logged.
     */
    fun checkVPN() {
        if (NewAccFragment.clashRunning) {
            launch(Dispatchers.IO) {
                val vpnActive = Utils.isVpnActive(this@SettingActivity)
                AppLog.i("SettingActivity", "VPN是否打开::${vpnActive}")
                val testUrl1 = "https://www.youtube.com"
                val checkHttpOk1 = Utils.checkHttpOk(testUrl1)
                AppLog.i("SettingActivity", "校验访问${testUrl1}::${checkHttpOk1}")
                val testUrl2 = "https://www.google.com"
                val checkHttpOk2 = Utils.checkHttpOk(testUrl2)
                AppLog.i("SettingActivity", "校验访问$testUrl2::${checkHttpOk2}")
            }
        }
    }

}

/**
 * Tokens and node keys are removed first, then clash is stopped and the heartbeat ended.
 * Finally the task is cleared so the back stack cannot return to a logged-in screen. Used by this
 * screen's logout and account deletion, and by the old personal screen's CancelAccountActivity.
 */
fun BaseActivity.cleanUserInfo(mainAtyVM: MainAtyVM) {

    AppLog.i("LogcatService", "cleanUserInfo clashRunning${NewAccFragment.clashRunning}")

    // Seven keys are removed: both tokens, the current node, the node selection, the user command,
    // the node item list and the subscription URL.
    MMKV.defaultMMKV().removeValueForKey("ph_token")
    MMKV.defaultMMKV().removeValueForKey("token")
    MMKV.defaultMMKV().removeValueForKey("current_node")
    MMKV.defaultMMKV().removeValueForKey("node_select_name_key")
    MMKV.defaultMMKV().removeValueForKey("userCommand")
    MMKV.defaultMMKV().removeValueForKey("NODE_All_ITEM_NAME_KEY")
    MMKV.defaultMMKV().removeValueForKey("PROFILE_SUB_URL")


    com.pelvarel.vpn.common.log.Log.d("cleanUserInfo clashRunning==>${NewAccFragment.clashRunning}")
    // The service is stopped only when the static flag says it is running. The flag is then reset
    // so other screens see clash as stopped.
    if (NewAccFragment.clashRunning) {
        stopClashService(this)
        NewAccFragment.clashRunning = false
    }
    mainAtyVM.stopHeartBeat()
    // cleanProfile returns immediately and does its work later, so profile cleanup may still be
    // running when LoginActivity starts.
    cleanProfile()


    NewMainActivity.subbed = false


    // The application context is used for the intent. NEW_TASK with CLEAR_TASK removes every
    // screen of the old session from the back stack.
    val intent = Intent(CommonUtils.getApp(), LoginActivity::class.java)
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
    startActivity(intent)
    finish()
}

/**
 * GlobalScope is not tied to any activity lifecycle, so the cleanup keeps running after the
 * calling activity finishes.
 */
private fun cleanProfile() {
    com.pelvarel.vpn.common.log.Log.d("cleanProfile start")
    GlobalScope.launch(Dispatchers.IO) {
        cleanProfileTask()
    }
}
