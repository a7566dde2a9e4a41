/*
 * Settings screen where a signed-in user can change the routing mode, bind an account, change the
 * password, switch the app language, upload a crash log and sign out. onCreate runs initView and
 * then initData, which creates the MainAtyVM whose UploadParameters responses are handled in
 * httpSuccess and httpFailure. The crash-log upload is a chain: the click shows a loading dialog,
 * checkPermission checks the CrashLog folder, the view model fetches upload parameters, and
 * uploadForAliOss sends the first log file to Alibaba Cloud OSS. Every step of that chain that
 * stops early calls hideLoading. Settings and session values are read from and written to the
 * default MMKV instance under string keys.
 */
package com.pelvarel.vpn.act

import com.galdalio.clash.act.BandPhoneActivity
import com.galdalio.clash.act.ChangePwdActivity
import com.galdalio.clash.act.LanguageClickListener
import com.galdalio.clash.act.LoginActivity
import com.galdalio.clash.act.NewMainActivity
import com.galdalio.clash.act.SplashActivity
import com.galdalio.clash.fragment.NewAccFragment
import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.pelvarel.vpn.R
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.entity.LanguageInfoEntity
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.ParamData
import com.galdalio.clash.net.http.entity.UploadParamData
import com.galdalio.clash.util.ActivityCollector
import com.galdalio.clash.util.CommonUtils
import com.galdalio.clash.util.DataUtils
import com.galdalio.clash.util.Utils
import com.galdalio.clash.util.stopClashService
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.adapter.LanguageAdapter
import com.galdalio.clash.view.dialog.DialogBandChoose
import com.pelvarel.vpn.view.permissions.PermissionX
import com.galdalio.clash.vm.MainAtyVM
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.tencent.mmkv.MMKV

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SetUpActivity : BaseActivity() {
    /**
     * Row and label views bound in initView; they are lateinit, so any use before initView runs
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var ClBinding: ConstraintLayout
    private lateinit var ClPattern: ConstraintLayout
    private lateinit var IVBack: AppCompatImageView
    private lateinit var TVRoutingMode: TextView
    private lateinit var TVExit: TextView
    private lateinit var ClUpErrorLog: ConstraintLayout
    private lateinit var ClUpPassword: ConstraintLayout
    private lateinit var ClApplicationLanguage: ConstraintLayout
    /**
     * Set in initData; checkPermission relies on it to request upload parameters.
     */
    private lateinit var mainAtyVM: MainAtyVM

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.set_up_layout)
        // initView must run before initData, because initData writes TVRoutingMode, which initView
        // binds.
        initView()
        initData()
    }

    /**
     * 初始化viewModel
     */
    private fun initData() {
        mainAtyVM = ViewModelProvider(this).get(MainAtyVM::class.java)
        observe(this, mainAtyVM)
        // A missing global_model key reads as false, so the intelligent-mode label is the default;
        // onActivityResult repeats this same check.
        val globalModel = MMKV.defaultMMKV().decodeBool("global_model", false)
        if (globalModel) {
            TVRoutingMode.text = resources.getString(R.string.GlobalMode)
        } else {
            TVRoutingMode.text = resources.getString(R.string.IntelligentMode)
        }
    }

    private fun initView() {
        val clTitle = findViewById<ConstraintLayout>(R.id.clTitle)
        val statusBarHeight = Utils.getStatusBarHeight(this)
        // Pushes the title bar down by the status bar height so it is not drawn under the status
        // bar.
        Utils.setLayoutMargins(clTitle,0, statusBarHeight,0,0)

        IVBack = findViewById(R.id.IVBack)
        ClPattern = findViewById(R.id.ClPattern)
        ClBinding = findViewById(R.id.ClBinding)
        TVRoutingMode = findViewById(R.id.TVRoutingMode)
        TVExit = findViewById(R.id.TVExit)
        ClUpPassword = findViewById(R.id.ClUpPassword)

        //点击返回
        IVBack.setOnClickListener {
            finish()
        }

        //模式选择
        ClPattern.setOnClickListener {
            val intent = Intent(this, ModeSelectionActivity::class.java)
            // The result is handled in onActivityResult, which matches this request code and then
            // reads global_model again from MMKV.
            startActivityForResult(intent, NewAccFragment.Proxy_Mode_REQUEST_CODE)
        }

        //绑定
        ClBinding.setOnClickListener {
            showBingDialogChoose()
        }

        //退出
        TVExit.setOnClickListener {
            // cleanUserInfo runs first, so the session keys are removed and LoginActivity is
            // started before ActivityCollector.finishAll is called.
            cleanUserInfo()
            ActivityCollector.finishAll()
        }

        //修改密码
        ClUpPassword.setOnClickListener {
            startActivity(Intent(this, ChangePwdActivity::class.java))
        }

        //判断账号是否被绑定
        if (MMKV.defaultMMKV().decodeBool("isPerfect")){
            ClBinding.visibility = View.VISIBLE
        }else{
            ClBinding.visibility = View.GONE
        }


        //崩溃日志上传
        ClUpErrorLog = findViewById(R.id.ClUpErrorLog)
        ClUpErrorLog.setOnClickListener {
            //显示加载框
            val loadDesc = resources.getString(R.string.UploadingInProgress)
            // The loading dialog opened here is closed by whichever step ends the upload chain:
            // checkPermission, httpSuccess, httpFailure or one of the OSS callbacks.
            this.showLoading(loadDesc, this)
            checkPermission()
        }

        //应用语言
        ClApplicationLanguage = findViewById(R.id.ClApplicationLanguage)
        ClApplicationLanguage.setOnClickListener{
            val language = MMKV.defaultMMKV().decodeString("languageInfo", "")
            val languageInfo: ArrayList<LanguageInfoEntity> = ArrayList()
            // With no saved choice, the list comes from the system locale. en marks English as
            // current, zh with country HK marks Traditional Chinese, and every other locale, such
            // as zh-TW or fr, marks Simplified Chinese.
            if (language.isNullOrEmpty()){
                //第一次切换语言
                val config = resources.configuration
                val commonLanguage = config.locale.language
                val country = config.locale.country
                when {
                    //英文
                    commonLanguage.equals("en") -> {
                        languageInfo.add(LanguageInfoEntity(1, "中文简体", "Chinese CN", false))
                        languageInfo.add(LanguageInfoEntity(2, "中文繁体", "Traditional Chinese(Hong Kong)", false))
                        languageInfo.add(LanguageInfoEntity(3, "English", "Current language", true))
                    }
                    //繁体（香港）
                    commonLanguage.equals("zh") && country.equals("HK") -> {
                        languageInfo.add(LanguageInfoEntity(1, "中文简体", "中文簡體", false))
                        languageInfo.add(LanguageInfoEntity(2, "中文繁体", "當前語言", true))
                        languageInfo.add(LanguageInfoEntity(3, "English", "英語", false))
                    }
                    //简体
                    else -> {
                        languageInfo.add(LanguageInfoEntity(1, "中文简体", "当前语言", true))
                        languageInfo.add(LanguageInfoEntity(2, "中文繁体", "中文繁体", false))
                        languageInfo.add(LanguageInfoEntity(3, "English", "英文", false))
                    }
                }
            }else{
                // Saved values are matched exactly; a value other than English, Chinese-CN or
                // Chinese-HK adds nothing, and the dialog opens with an empty list.
                when (language) {
                    "English" -> {
                        languageInfo.add(LanguageInfoEntity(1, "中文简体", "Chinese-CN", false))
                        languageInfo.add(LanguageInfoEntity(2, "中文繁体", "Traditional Chinese(Hong Kong)", false))
                        languageInfo.add(LanguageInfoEntity(3, "English", "Current language", true))
                    }
                    "Chinese-CN" -> {
                        languageInfo.add(LanguageInfoEntity(1, "中文简体", "当前语言", true))
                        languageInfo.add(LanguageInfoEntity(2, "中文繁体", "中文繁体", false))
                        languageInfo.add(LanguageInfoEntity(3, "English", "英文", false))
                    }
                    "Chinese-HK" -> {
                        languageInfo.add(LanguageInfoEntity(1, "中文简体", "中文簡體", false))
                        languageInfo.add(LanguageInfoEntity(2, "中文繁体", "當前語言", true))
                        languageInfo.add(LanguageInfoEntity(3, "English", "英語", false))
                    }
                }
            }
            showBottomDialog(languageInfo)
        }
    }

    /**
     * 展示语言弹框
     */
    private fun showBottomDialog(languageInfo:List<LanguageInfoEntity>) {
        val dialog = BottomSheetDialog(this, R.style.BottomSheetDialog)
        val view = View.inflate(this, R.layout.language_switching_layout, null)
        dialog.setContentView(view)
        dialog.show()

        //关闭
        view.findViewById<View>(R.id.IVClose).setOnClickListener {
            dialog.dismiss()
        }

        //应用语言
        val rvLanguage = dialog.findViewById<RecyclerView>(R.id.RvLanguage)!!
        rvLanguage.layoutManager = LinearLayoutManager(this)
        val adapter = LanguageAdapter()
        adapter.notifyAdapter(languageInfo,this)

        //获取系统语言；
        val configuration = resources.configuration
        rvLanguage.adapter = adapter

        // updateActivity is passed as a function reference, together with the current
        // configuration and the dialog, so a chosen language can come back to this screen.
        adapter.setListener(LanguageClickListener(configuration, this, dialog, this::updateActivity))
    }

    /**
     * Saves the choice under languageInfo, the key the language click handler reads, applies the
     * locale to this Resources configuration, and restarts at SplashActivity. NEW_TASK with
     * CLEAR_TASK drops the existing task so no screen keeps the old language, and finish closes
     * this one.
     */
    fun updateActivity(language: String, locale: Locale) {
        //存储数据:KEY
        MMKV.defaultMMKV().encode("languageInfo", language)
        val dm = resources.displayMetrics
        val config = resources.configuration
        config.locale = locale
        resources.updateConfiguration(config, dm)
        val intent = Intent(this, SplashActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    private fun checkPermission() {
        // Each outcome either hands off to getUploadParameters or closes the loading dialog. A
        // denial closes it silently, a null CrashLog folder shows the read-denied error, and an
        // empty folder shows the no-logs notice.
        PermissionX.request(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)) { allGranted, _ ->
            if (allGranted) {
                Log.i("checkPermission", "checkPermission::所有申请的权限都已通过")
                // getExternalFilesDir returns null when shared storage is unavailable, which leads
                // to the error branch below.
                val fileDir = getExternalFilesDir("CrashLog")
                if (fileDir != null) {
                    val path = fileDir.path
                    val allFilePath = DataUtils.getAllFilePath(path)
                    if (allFilePath.isNotEmpty()) {
                        //获取oss参数
                        mainAtyVM.getUploadParameters()
                    } else {
                        Log.i("checkPermission", "allFilePath is empty")
                        hideLoading()
                        val desc = resources.getString(R.string.NoErrorLogs)
                        RxToast.info(desc)
                    }
                } else {
                    //隐藏加载框
                    hideLoading()
                    val desc = resources.getString(R.string.ReadPermissionsDenied)
                    RxToast.error(desc)
                }
            } else {
                //隐藏加载框
                hideLoading()
            }
        }
    }

    /**
     * Only UploadParameters responses are handled here. The CrashLog folder is listed again rather
     * than reusing the list from checkPermission, so a folder emptied in between ends with
     * hideLoading.
     */
    override fun httpSuccess(httpStatus: HttpStatus.Success) {
        //获取oss参数
        if (httpStatus.reqType == HttpReqType.UploadParameters) {
            // The cast assumes an UploadParameters response always carries UploadParamData; any
            // other type throws ClassCastException.
            val uploadParamData = httpStatus.rsp as UploadParamData
            // Only code 1000 with data and a log file continues. Otherwise the loading dialog is
            // closed and the upload stops.
            if (uploadParamData.code == 1000) {
                val fileDir = getExternalFilesDir("CrashLog")
                if (fileDir != null) {
                    val path = fileDir.path
                    val allFilePath = DataUtils.getAllFilePath(path)
                    if (uploadParamData.data != null && allFilePath.isNotEmpty()) {
                        val userName = MMKV.defaultMMKV().decodeString("remember_username", "")!!
                        // kk is the 1–24 hour field, so the 14-digit stamp writes midnight as hour
                        // 24. For example, the user name demo gives app/errlog/demo_, then those
                        // 14 digits, then .txt; an empty stored name makes the key part after
                        // errlog/ start with an underscore.
                        val simpleDateFormat = SimpleDateFormat("yyyyMMddkkmmss", Locale.getDefault())
                        val currentDate = simpleDateFormat.format(Date())
                        val dirStr = "app/errlog/${userName}_${currentDate}.txt"
                        uploadForAliOss(uploadParamData.data!!,allFilePath,dirStr)
                    } else {
                        //隐藏加载框
                        hideLoading()
                    }
                } else {
                    //隐藏加载框
                    hideLoading()
                }
            } else {
                //隐藏加载框
                hideLoading()
            }
        }
    }

    /**
     * A failed UploadParameters request only logs the status and closes the loading dialog; no
     * toast is shown.
     */
    override fun httpFailure(httpStatus: HttpStatus.Failure) {
        //获取oss参数
        if (httpStatus.reqType == HttpReqType.UploadParameters) {
            Log.d("SetUpActivity", "cleanUserInfo httpFailure==>$httpStatus")
            //隐藏加载框
            hideLoading()
        }
    }

    /**
     * 阿里上传
     */
    private fun uploadForAliOss(data: ParamData, filePath: List<String>, dirStr: String) {
        // If credentials is null, all three values passed to the provider are null.
        val accessKeyId = data.credentials?.accessKeyId
        val accessKeySecret = data.credentials?.accessKeySecret
        val securityToken = data.credentials?.securityToken

        // Requests are signed with the temporary STS credentials from the upload-parameter
        // response. The endpoint comes from the clash.oss.endpoint system property when it is set,
        // and from a fixed default otherwise.
        val provider: OSSCredentialProvider = OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken)
        // 在移动端建议使用STS的方式初始化OSSClient。
        val client = OSSClient(applicationContext, System.getProperty("clash.oss.endpoint", "oss-cn-hongkong.aliyuncs.com"), provider)

        //日志文件路径
        Log.i("uploadForAliOss", "filePath::::${filePath[0]}")
        //子文件格式  app/errlog/当前账号_日期.txt（路径后缀）
        val put = PutObjectRequest("galdalio", dirStr, filePath[0])
        // 异步上传时可以设置进度回调
        put.setProgressCallback { _, currentSize, totalSize ->
            Log.d("PutObject", "currentSize: $currentSize totalSize: $totalSize")
        }
        // Only filePath[0] is sent, under the object key built in httpSuccess; other files in
        // CrashLog are not sent by this call. The call returns at once, and one of the two
        // callbacks below finishes the work.
        val task = client.asyncPutObject(put, object : OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
            override fun onSuccess(request: PutObjectRequest?, result: PutObjectResult) {
                // Deletion depends on HTTP status 200, but the hideLoading call and the success
                // toast below run for any onSuccess result.
                if (result.statusCode == 200) {
                    //上传成功后删除日志
                    DataUtils.deleteFile(filePath[0])
                }
                // UI calls are posted with runOnUiThread because the SDK callback is not
                // guaranteed to run on the main thread.
                runOnUiThread {
                    //隐藏加载框
                    hideLoading()
                    val string = resources.getString(R.string.LogUploadedSuccessfully)
                    RxToast.info(string)
                }
                Log.d("PutObjectRequest", request.toString())
                Log.d("PutObjectResult", result.toString())
                Log.d("PutObject", "UploadSuccess")
                Log.d("ETag", result.eTag)
                Log.d("RequestId", result.requestId)
            }

            // Either exception may be null: a local failure such as a network error arrives as
            // clientException, and a server rejection arrives as serviceException, so the logs use
            // safe calls. The log file is not deleted on this path.
            override fun onFailure(request: PutObjectRequest?, clientException: ClientException?, serviceException: ServiceException?) {
                runOnUiThread {
                    //隐藏加载框
                    hideLoading()
                    val string = resources.getString(R.string.LogUploadedFiler)
                    RxToast.error(string)
                }
                // 请求异常
                // 本地异常如网络异常等
                clientException?.printStackTrace()
                // 服务异常
                Log.e("ErrorCode", "${serviceException?.errorCode}")
                Log.e("RequestId", "${serviceException?.requestId}")
                Log.e("HostId", "${serviceException?.hostId}")
                Log.e("RawMessage", "${serviceException?.rawMessage}")
            }
        })
    }

    /**
     * 是否绑定
     */
    private fun showBingDialogChoose() {
        val dialogBandChoose = DialogBandChoose(this)
        dialogBandChoose.setOnBandClickListener(object : DialogBandChoose.OnBandClickListener {
            override fun onBandClick(isPhone: Boolean) {
                // The chosen option is passed as the isPhone extra to BandPhoneActivity; the
                // intent is built with the context from CommonUtils.getApp() but started from this
                // activity.
                val intent = Intent(CommonUtils.getApp(), BandPhoneActivity::class.java)
                intent.putExtra("isPhone", isPhone)
                startActivity(intent)
            }
        })
        dialogBandChoose.show()
    }

    /**
     *  清空用户数据并跳转到登录页面
     */
    private fun cleanUserInfo() {
        // Removes only the session and node keys; settings such as global_model, languageInfo and
        // remember_username stay.
        MMKV.defaultMMKV().removeValueForKey("ph_token")
        MMKV.defaultMMKV().removeValueForKey("token")
        MMKV.defaultMMKV().removeValueForKey("current_node")
        MMKV.defaultMMKV().removeValueForKey("node_select_name_key")
        MMKV.defaultMMKV().removeValueForKey("userCommand")
        val intent = Intent(this, LoginActivity::class.java)
        startActivity(intent)

        Log.d("SetUpActivity", "cleanUserInfo clashRunning==>${NewAccFragment.clashRunning}")
        // clashRunning is a shared flag on NewAccFragment; the service is stopped only when it is
        // true.
        if (NewAccFragment.clashRunning) {
            //停止vpn
            stopClash()
        }
        //清理profile数据
        cleanProfile()
    }

    private fun cleanProfile() {
        // Runs on the IO dispatcher. It returns without deleting anything when
        // NewMainActivity.profileBinder is null, and otherwise deletes, by uuid, each profile that
        // queryAll returns.
        launch(Dispatchers.IO) {
            val profileBinder = NewMainActivity.profileBinder ?: return@launch
            val queryAllProfiles = profileBinder.queryAll()
            //清理本地数据
            queryAllProfiles.forEach {
                profileBinder.delete(it.uuid)
            }
        }
    }

    /**
     * 停止VPN
     */
    private fun stopClash() {
        stopClashService( this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result code counts for the mode request, because the chosen mode is read back from
        // MMKV rather than from the returned data.
        if (requestCode == NewAccFragment.Proxy_Mode_REQUEST_CODE) {
            val globalModel = MMKV.defaultMMKV().decodeBool("global_model", false)
            if (globalModel) {
                //全局模式
                TVRoutingMode.text = resources.getString(R.string.GlobalMode)
            } else {
                //智能模式
                TVRoutingMode.text = resources.getString(R.string.IntelligentMode)
            }
        }
    }
}
