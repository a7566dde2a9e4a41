/*
 * Hosts NewAccFragment and its menu, and keeps the proxy library's subscription profile in step
 * with the account. On start it creates the profile and clash managers once per process in the
 * companion and reads the saved subscription url. Without a url it asks the server through
 * MainAtyVM, and the GET_AIRNODES answer saves the url and runs setSub2 on the IO dispatcher. With
 * a url it runs setSub2 unless subbed is already set. Node and mode screens return through
 * onActivityResult, which calls checkGlo to apply the choice to the running engine, and goLogout
 * undoes this session state.
 */
package com.galdalio.clash.act

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.google.gson.Gson
import com.pelvarel.vpn.common.log.Log
import com.pelvarel.vpn.core.Clash
import com.pelvarel.vpn.core.model.TunnelState
import com.pelvarel.vpn.service.ClashManager
import com.pelvarel.vpn.service.ProfileManager
import com.pelvarel.vpn.service.model.Profile
import com.pelvarel.vpn.service.remote.IClashManager
import com.pelvarel.vpn.service.remote.IFetchObserver
import com.pelvarel.vpn.service.remote.IProfileManager
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.app.MainApplication
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.conf.Conf
import com.galdalio.clash.entity.CheckLoginRsp
import com.galdalio.clash.fragment.NewAccFragment
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.AirNodesRsp
import com.galdalio.clash.util.CommonUtils
import com.galdalio.clash.util.stopClashService
import com.galdalio.clash.vm.MainAtyVM
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The main screen: hosts NewAccFragment, holds the library's managers for the other screens,
 * keeps the subscription profile and opens the screens of its menu.
 */
class NewMainActivity : BaseActivity() {

    /**
     * This state belongs to the process and outlives each instance of the activity. ChangeNodeVM
     * reads subUrl and calls setSub2 from here as well.
     */
    companion object {
        var subUrl: String? = null
        var profileBinder: IProfileManager? = null
        var clashBinder: IClashManager? = null
        var newUuid: String = ""
        /**
         * A successful setSub2 sets this and goLogout clears it, so a recreated activity does not
         * fetch the profile again.
         */
        var subbed: Boolean = false

        /**
         * Points the managed profile (named by Conf.getClashConfName) at url, makes it active and
         * fetches it. Returns its uuid once the nodes are loaded; null without a manager or url, or
         * when the fetch failed.
         */
        suspend fun setSub2(url: String): Any? {
            val pm = profileBinder ?: return null
            if (TextUtils.isEmpty(url)) return null
            val name = Conf.getClashConfName(CommonUtils.getApp())
            // The profile with the managed name is reused if it exists, and otherwise a Url-type
            // profile is created, so repeated calls keep a single profile.
            val uuid = pm.queryAll().firstOrNull { it.name == name }?.uuid ?: pm.create(Profile.Type.Url, name)
            val activeProfile = pm.queryByUUID(uuid) ?: return null
            pm.setActive(activeProfile)
            // The interval 1800000L, read as milliseconds, is 30 minutes.
            pm.patch(uuid = uuid, name = name, url = url, interval = 1800000L)
            var progress = 0
            // 主进程更新配置文件时的进度回调
            pm.commit(uuid, IFetchObserver { status ->
                Log.d("setSub2 updateStatus: ${Gson().toJson(status.args)}, pro==>${status.progress}")
                progress = status.progress
            })
            // The profile only counts as loaded if the last progress the observer recorded is 100.
            // If it last saw 60, or was never called, null is returned and subbed stays unchanged.
            if (progress != 100) return null
            newUuid = uuid.toString()
            subbed = true
            return uuid
        }
    }

    class PageInfo {
        var page: Int = 1
    }

    lateinit var mainAtyVM: MainAtyVM
    /**
     * This is null whenever no timer runs. startUploadTimer and stopUploadTimer keep at most one
     * timer.
     */
    private var uploadTimer: Timer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_main)
        mainAtyVM = ViewModelProvider(this).get(MainAtyVM::class.java)
        observe(this, mainAtyVM)
        // The managers are made only once per process, so later instances of the activity reuse
        // them.
        if (profileBinder == null) {
            profileBinder = ProfileManager(applicationContext)
            clashBinder = ClashManager(applicationContext)
        }
        // After recreation the fragment manager restores NewAccFragment itself, so the fragment is
        // added only on a fresh start.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.fl_main_fragment, NewAccFragment()).commit()
        }
        findViewById<View>(R.id.tv_main_node).setOnClickListener {
            val intent = Intent(this, NodeGroupActivity::class.java)
            intent.putExtra("vpn_is_runing", NewAccFragment.clashRunning)
            startActivityForResult(intent, NewAccFragment.CHECK_NODE_REQUEST_CODE)
        }
        findViewById<View>(R.id.tv_main_mode).setOnClickListener {
            startActivityForResult(Intent(this, ConnectionModeActivity::class.java), NewAccFragment.Proxy_Mode_REQUEST_CODE)
        }
        findViewById<View>(R.id.tv_main_setting).setOnClickListener { startActivity(Intent(this, SettingActivity::class.java)) }
        findViewById<View>(R.id.tv_main_mine).setOnClickListener { startActivity(Intent(this, MineInfoActivity::class.java)) }
        findViewById<View>(R.id.tv_main_recharge).setOnClickListener { goBackupRechargeWeb() }
        findViewById<View>(R.id.tv_main_loss).setOnClickListener { startActivity(Intent(this, LossPreventionActivity::class.java)) }

        // The heartbeat runs until goLogout or onDestroy stops it.
        mainAtyVM.startHeartBeat()
        // The subscription url is kept from the last fetch; without one it is asked of the server.
        subUrl = MMKV.defaultMMKV().decodeString("PROFILE_SUB_URL", "")
        if (subUrl.isNullOrEmpty()) {
            mainAtyVM.getAirNodes()
        } else if (!subbed) {
            // The fetch runs on the IO dispatcher because setSub2 waits on the profile manager's
            // commit.
            launch(Dispatchers.IO) { setSub2(subUrl!!) }
        }
    }

    override fun httpSuccess(httpStatus: HttpStatus.Success) {
        super.httpSuccess(httpStatus)
        when (httpStatus.reqType) {
            HttpReqType.GET_AIRNODES -> {
                // If data or the url is missing or empty, the current url and profile stay as they
                // are.
                val url = (httpStatus.rsp as AirNodesRsp).data?.subUrl
                if (!url.isNullOrEmpty()) {
                    subUrl = url
                    // The url is saved so that the next start skips this request.
                    MMKV.defaultMMKV().encode("PROFILE_SUB_URL", url)
                    launch(Dispatchers.IO) { setSub2(url) }
                }
            }

            HttpReqType.CHECK_LOGIN -> {
                val rsp = httpStatus.rsp as CheckLoginRsp
                val userInfo = rsp.data
                // Any other code, or a missing user record, is treated as a lost login and ends
                // the session.
                if (rsp.code == 0 && userInfo != null) {
                    MainApplication.setUserInfo(userInfo)
                    // A missing expiry time is stored as 0.
                    MMKV.defaultMMKV().encode("vpn_valid_period", userInfo.vpnExpireTime ?: 0L)
                } else {
                    goLogout()
                }
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == NewAccFragment.CHECK_NODE_REQUEST_CODE) {
            // If the node screen returns no name, the method returns here and checkGlo is not
            // called for that result.
            val name = data?.getStringExtra("select_node_name") ?: return
            MMKV.defaultMMKV().encode("node_select_name_key", name)
        }
        // A new node or mode is applied to the running engine.
        checkGlo(NewAccFragment.isGlo)
    }

    fun goCheckLogin() {
        mainAtyVM.checkLogin()
    }

    /** Ends the session: stops the proxy and timers, drops the profiles and opens the login. */
    fun goLogout() {
        // The proxy service is stopped only if it is running, and the shared flag is cleared with
        // it.
        if (NewAccFragment.clashRunning) {
            stopClashService(this)
            NewAccFragment.clashRunning = false
        }
        stopUploadTimer()
        mainAtyVM.stopHeartBeat()
        MMKV.defaultMMKV().removeValueForKey("ph_token")
        MMKV.defaultMMKV().removeValueForKey("PROFILE_SUB_URL")
        subbed = false
        launch(Dispatchers.IO) { cleanProfileTask() }
        val intent = Intent(this, LoginActivity::class.java)
        // NEW_TASK together with CLEAR_TASK empties the task, so pressing back on the login screen
        // does not return here.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    /** While connected, the connection is reported as up every ten minutes. */
    fun startUploadTimer() {
        // Cancelling first keeps one timer even when this is called repeatedly.
        stopUploadTimer()
        uploadTimer = Timer()
        uploadTimer?.schedule(object : TimerTask() {
            // This runs on the Timer's own thread. A missing fragment or a connectId of -1 means
            // there is nothing to report.
            override fun run() {
                val fragment = supportFragmentManager.findFragmentById(R.id.fl_main_fragment) as? NewAccFragment
                val id = fragment?.connectId ?: -1
                if (id != -1) mainAtyVM.appUpStatus(id)
            }
        }, 10 * 60 * 1000L, 10 * 60 * 1000L)
    }

    fun stopUploadTimer() {
        uploadTimer?.cancel()
        uploadTimer = null
    }

    /**
     * Applies the proxy mode and the saved node ("node_select_name_key") to the running engine:
     * global mode selects the node in the GLOBAL group, rule mode in the first other group.
     */
    fun checkGlo(isGlobal: Boolean) {
        launch(Dispatchers.IO) {
            // Nothing changes while the proxy is stopped or no clash manager exists.
            if (!NewAccFragment.clashRunning) return@launch
            val service = clashBinder ?: return@launch
            val slot = Clash.OverrideSlot.Session
            // The Session override is read, its mode is changed and it is written back whole, so
            // its other settings stay.
            val config = service.queryOverride(slot)
            config.mode = if (isGlobal) TunnelState.Mode.Global else TunnelState.Mode.Rule
            service.patchOverride(slot, config)
            val name = MMKV.defaultMMKV().decodeString("node_select_name_key", "") ?: ""
            val names = service.queryProxyGroupNames(false)
            // If the saved node name is empty or there are no proxy groups, only the mode is
            // changed.
            if (TextUtils.isEmpty(name) || names.isEmpty()) return@launch
            // Rule mode uses the first group unless that group is GLOBAL. With groups [GLOBAL,
            // Proxy] the node goes to Proxy, with [Proxy] it goes to Proxy, and with only [GLOBAL]
            // it stays in GLOBAL.
            var group = names[0]
            if (isGlobal) {
                group = "GLOBAL"
            } else if (names.size >= 2 && "GLOBAL" == group) {
                group = names[1]
            }
            Log.d("checkGlo group==>$group, name==>$name")
            service.patchSelector(group, name)
        }
    }

    /** The expired-account dialog and the menu lead to the recharge screen. */
    fun goBackupRechargeWeb() {
        startActivity(Intent(this, MemberRechargeActivity::class.java))
    }

    override fun onDestroy() {
        super.onDestroy()
        // The timer and heartbeat stop with the screen so they do not keep running after it is
        // gone.
        stopUploadTimer()
        mainAtyVM.stopHeartBeat()
    }
}
