/*
 * Runs the accelerate screen, where a Lottie cat button starts and stops the Clash VPN service. A
 * start first checks account expiry and the network, then works on the fragment's own IO coroutine
 * scope. That coroutine activates a profile through NewMainActivity.profileBinder, swaps
 * animations on the main thread, and, when the service asks for consent, suspends on a one-shot
 * activity-result registration. A broadcast receiver registered in onActivityCreated updates
 * companion state such as clashRunning and isGlo from service broadcasts, and onResume redraws the
 * button from clashRunning. The HTTP callbacks store the connection id that a later stop report
 * needs, or log the user out on a 401.
 */
package com.galdalio.clash.fragment

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.pelvarel.vpn.common.constants.Intents
import com.pelvarel.vpn.common.log.Log
import com.pelvarel.vpn.common.util.intent
import com.pelvarel.vpn.service.model.Profile
import com.pelvarel.vpn.service.remote.IProfileManager
import com.pelvarel.vpn.service.store.ServiceStore
import com.orhanobut.logger.Logger
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.act.NewMainActivity
import com.galdalio.clash.app.MainApplication
import com.galdalio.clash.conf.Conf
import com.galdalio.clash.levellog.AppLog
import com.galdalio.clash.levellog.LogcatService
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.AppStartupStatus
import com.galdalio.clash.net.http.entity.ShowNode
import com.galdalio.clash.util.ActivityResultLifecycle
import com.galdalio.clash.util.Utils
import com.galdalio.clash.util.startClashService
import com.galdalio.clash.util.stopClashService
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.dialog.RxDialogShapeLoading
import com.galdalio.clash.view.dialog.RxDialogSureCancel
import com.galdalio.clash.webview.CustomerServiceWebView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.util.concurrent.atomic.AtomicInteger

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Delegating to CoroutineScope(Dispatchers.IO) means a bare launch runs on the IO pool with its
 * own Job, not on lifecycleScope. onDestroy cancels that Job, which ends any pending start or
 * refresh coroutine.
 */
class NewAccFragment : BaseFragment(), CoroutineScope by CoroutineScope(Dispatchers.IO) {

    /**
     * The lazy value is built on first access, which happens in startClash, so the fragment must
     * be attached to an activity by then.
     */
    val serStore: ServiceStore by lazy { ServiceStore(requireActivity()) }
    private var rxDialogShapeLoading: RxDialogShapeLoading? = null
    private lateinit var lAVCat: LottieAnimationView
    private lateinit var lAVCatRunning: LottieAnimationView
    private lateinit var lAVCatDaoFang: LottieAnimationView
    private lateinit var avCustomerServiceIcon: AppCompatImageView

    /**
     * This is assigned in onActivityCreated. The stop dialog and startClash call appStartupStatus
     * and appStopStatus on it, so those paths need that call to have run first.
     */
    lateinit var accelerateViewModel: AccelerateViewModel

    private var reConnection = false

    /**
     * A value of -1 means no startup id has been recorded. httpSuccess replaces it with the id
     * from a successful AppStartupStatus response, and a confirmed stop sends it to appStopStatus
     * only when it is not -1.
     */
    var connectId = -1

    /**
     * Each activity-result request takes the next value as its registry key, so repeated requests
     * never reuse a key.
     */
    private val nextRequestKey = AtomicInteger(0)

    companion object {

        // Because this lives in the companion, it is shared by every instance of the fragment and
        // stays null until registerClashReceiver first runs.
        var clashRec: BroadcastReceiver? = null

        // Kotlin names the setter of an "is" property setGlo, which would clash on the JVM with
        // the setGlo function below, so the setter is renamed. A plain assignment, as the receiver
        // does, changes only memory and does not write the MMKV key.
        @set:JvmName("setIsGlo")
        var isGlo: Boolean = false

        // The mode screens switch the mode here; it is kept as "global_model" for the screens that read it.
        fun setGlo(glo: Boolean) {
            isGlo = glo
            MMKV.defaultMMKV().encode("global_model", glo)
        }

        // This is set true by the ACTION_CLASH_STARTED broadcast and false when the user confirms
        // a stop. The click handler branches on it, and onResume uses it to pick the animation.
        var clashRunning: Boolean = false

        // This is set true only when a SelectNode response carries countryFlag true; nothing in
        // this class sets it back to false.
        var isVisibility: Boolean = false

        // unregisterReceiver throws when the receiver is not registered with that context.
        // clashRec is not cleared afterwards, so a second call reaches the catch and only prints
        // the stack trace.
        fun cleanRec(context: Context) {
            clashRec?.let {
                try {
                    context.unregisterReceiver(it)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        // These are the two states understood by stateChanged; any other value leaves the view
        // unchanged.
        const val Clash_Started = 11
        const val Clash_Stop = 33

        const val CHECK_NODE_REQUEST_CODE = 2
        const val Proxy_Mode_REQUEST_CODE = 4
    }

    /**
     * The title bar stays visible but all its children are hidden. The layout is wired by
     * initViews before it is added to the container.
     */
    override fun init(
        titleBarRl: RelativeLayout,
        backIv: ImageView,
        moreIv: TextView,
        titleTv: TextView,
        container: FrameLayout
    ) {
        titleBarRl.visibility = View.VISIBLE
        backIv.visibility = View.INVISIBLE
        moreIv.visibility = View.INVISIBLE
        titleTv.visibility = View.INVISIBLE

        val content = View.inflate(activity, R.layout.fragment_accelerate, null)
        initViews(content)
        container.addView(content)
    }

    /**
     * The ViewModel is created first because observe needs it. A second run registers a new
     * receiver and replaces the reference in clashRec.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Logger.d("onActivityCreated")
        accelerateViewModel = ViewModelProvider(this).get(AccelerateViewModel::class.java)

        observe(this, accelerateViewModel)
        registerClashReceiver()
        getInitData()
    }

    /**
     * Only writes diagnostic values to AppLog. Nothing is stored, and the expiry check runs here
     * only so its result is logged.
     */
    private fun getInitData() {
        val remUsername =
            MMKV.defaultMMKV().decodeString("remember_username", "")
        val model = Utils.getEquipmentModel()
        val validPeriod: Long = MMKV.defaultMMKV().decodeLong("vpn_valid_period")
        AppLog.i("NewAccFragment", "用户账号===>" + remUsername)
        AppLog.i(
            "NewAccFragment", "版本号===>" +
                    requireActivity().resources.getString(R.string.current_version) + "1.0.6.0.release.2220"
        )
        AppLog.i("NewAccFragment", "用户有效时长===>" + validPeriod)
        AppLog.i("NewAccFragment", "用户是否过期===>" + checkExpire())
        AppLog.i("NewAccFragment", "机型数据===>" + model)
        AppLog.i("NewAccFragment", "订阅连接地址===>" + NewMainActivity.subUrl)
        AppLog.i("NewAccFragment", "OAID===>" + MainApplication.OAID)

    }

    /**
     * ClashBP has no branch for ACTION_OVERRIDE_CHANGED, so that broadcast is received and then
     * ignored.
     */
    private fun registerClashReceiver() {
        val filter = IntentFilter()
        filter.addAction(Intents.ACTION_CLASH_STARTED)
        filter.addAction(Intents.ACTION_CLASH_STOPPED)
        filter.addAction(Intents.ACTION_CLASH_REQUEST_STOP)
        filter.addAction(Intents.ACTION_Glo_Mode)
        filter.addAction(Intents.ACTION_OVERRIDE_CHANGED)
        // Kept in the companion so cleanRec can unregister it from onDestroy. Each
        // registerClashReceiver call replaces the stored reference.
        clashRec = ClashBP()

        // The flag form of registerReceiver exists from API 33. RECEIVER_NOT_EXPORTED limits
        // delivery to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireContext().registerReceiver(clashRec, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            requireContext().registerReceiver(clashRec, filter)
        }
    }

    /**
     * Three Lottie views share one spot. lAVCat shows the idle or connected loop, lAVCatRunning
     * plays the start animation once, and lAVCatDaoFang plays it in reverse on stop. The code
     * keeps only one of them visible at a time.
     */
    private fun initViews(view: View) {
        lAVCat = view.findViewById(R.id.lAVCat)
        lAVCatRunning = view.findViewById(R.id.lAVCatRunning)
        lAVCatDaoFang = view.findViewById(R.id.lAVCatDaoFang)

        lAVCat.setAnimation(R.raw.yjl_start_animation)
        lAVCat.repeatCount = LottieDrawable.INFINITE
        lAVCat.playAnimation()

        avCustomerServiceIcon = view.findViewById(R.id.avCustomerServiceIcon)

        avCustomerServiceIcon.setOnClickListener {
            val intent = Intent(requireContext(), CustomerServiceWebView::class.java)
            startActivity(intent)
        }

        // The click action depends on clashRunning. If the service is running, the user confirms a
        // stop; otherwise the expiry check runs first, then the network check, then the start.
        lAVCat.setOnClickListener {

            if (clashRunning) {
                // The dialog is built even when the fragment is detached, but its text is set only
                // when isAdded, because resources need an attached fragment.
                val rxDialogExit = RxDialogSureCancel(activity)

                if (isAdded) {
                    rxDialogExit.setContent(requireActivity().resources.getString(R.string.StopAccelerating))
                }
                rxDialogExit.setCancelListener {
                    rxDialogExit.cancel()
                }

                rxDialogExit.setSureListener {
                    stopUTimer()
                    stopClash()

                    lAVCatRunning.visibility = View.GONE

                    lAVCat.clearAnimation()
                    lAVCat.cancelAnimation()
                    lAVCat.visibility = View.INVISIBLE

                    lAVCatDaoFang.visibility = View.VISIBLE
                    lAVCatDaoFang.setAnimation(R.raw.yjl_running_animation)
                    lAVCatDaoFang.repeatCount = 0
                    // With a speed of -1 and a repeat count of 0, the start animation plays once
                    // backward, from its last frame to its first.
                    lAVCatDaoFang.speed = -1f
                    lAVCatDaoFang.playAnimation()

                    lAVCatDaoFang.addAnimatorListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            // The view changes are posted to the main looper so they run on the UI
                            // thread, whatever thread delivers the animator callback.
                            Handler(Looper.getMainLooper()).post {
                                lAVCatDaoFang.visibility = View.INVISIBLE

                                lAVCat.visibility = View.VISIBLE
                                lAVCat.setAnimation(R.raw.yjl_start_animation)
                                lAVCat.repeatCount = LottieDrawable.INFINITE
                                lAVCat.playAnimation()
                            }
                        }
                    })
                    // The flag is cleared here at once. The ACTION_CLASH_STOPPED handler does not
                    // touch it, so this is the only place it becomes false.
                    clashRunning = false
                    reConnection = false
                    Log.d("NewAccFragment  connectId：：：$connectId")
                    if (connectId != -1) {
                        accelerateViewModel.appStopStatus(connectId)
                    }
                    // This stops the LogcatService that behaviorLog started on the start path.
                    requireActivity().stopService(LogcatService::class.intent)
                    rxDialogExit.cancel()

                }
                rxDialogExit.show()
            } else {

                // An expired account gets a non-cancelable recharge dialog and no start attempt.
                // The dialog's only button opens recharge and then dismisses it.
                if (checkExpire()) {
                    if (isAdded) {

                        MaterialDialog(requireContext()).show {

                            cancelable(false)
                            cornerRadius(res = R.dimen.dp_10)
                            customView(
                                R.layout.expired_recharge__layout,
                                scrollable = false,
                                noVerticalPadding = true,
                                horizontalPadding = false
                            )

                            val tvPayFinish = getCustomView().findViewById<TextView>(R.id.tv_pay_finish)
                            tvPayFinish.setOnClickListener(View.OnClickListener {
                                goNewRecharge()
                                this.dismiss()
                            })
                        }
                    }

                    return@setOnClickListener
                }

                // behaviorLog runs right after startClash returns. Because startClash finishes its
                // work in a coroutine, the service may not have started yet at that point.
                val net = Utils.isNetworkAvailable(requireActivity())
                if (net) {
                    startClash()
                    behaviorLog()
                } else {
                    RxToast.error("网络不可用,请打开网络!")
                    AppLog.i("NewAccFragment", "networkAvailable $net")
                }
            }
        }
    }

    /**
     * Only the service is stopped here. clashRunning, the animations and the upload timer are left
     * to the caller.
     */
    fun stopClash() {
        requireActivity().stopClashService()
    }

    fun startClash() {
        AppLog.i("NewAccFragment", "onClick startClash()")
        // An empty node string means there are no nodes yet. In that case a profile refresh is
        // started and the user is asked to try again, instead of starting the service.
        val nodeJson = serStore.nodes
        Log.d("nodeJson: ${nodeJson.isEmpty()}")
        AppLog.i("NewAccFragment", "subUrl:::" + NewMainActivity.subUrl)
        AppLog.i("NewAccFragment", "nodeJson:::$nodeJson")

        if (nodeJson.isEmpty()) {
            val tip = resources.getString(R.string.GetNodesAgined)
            RxToast.info(tip)
            refreshNode()

            hideLoading()
        } else {

            // This coroutine runs on IO, so the profile binder calls stay off the main thread.
            // Every view change is wrapped in withContext(Dispatchers.Main).
            launch {
                // Without a bound profile manager, the start ends silently and the button keeps
                // its idle animation.
                val pm: IProfileManager = NewMainActivity.profileBinder ?: return@launch
                val active: Profile? = pm.queryActive()
                android.util.Log.i("profileBinderData", "active::$active")
                // With no active profile, a loading dialog shows for two seconds, and then a
                // profile is chosen. The one whose name matches Conf.getClashConfName is
                // preferred; otherwise a fallback is used.
                if (active == null) {
                    AppLog.i("NewAccFragment", "active::配置未激活")
                    withContext(Dispatchers.Main) {
                        val startingVpn = resources.getString(R.string.Starting)
                        showLoading(startingVpn, requireContext())
                        delay(2000)
                    }
                    val all: MutableList<Profile> = pm.queryAll()
                    val profile = all.find {
                        it.name == Conf.getClashConfName(context)
                    }
                    if (profile != null) {

                        Log.d("new setactive name ${profile.name}")
                        pm.setActive(profile)
                        NewMainActivity.newUuid = profile.uuid.toString()
                        NewMainActivity.subbed = true
                    } else {

                        // setActive is called for every profile in turn, so the last one in the
                        // list stays active. For example, with profiles A, B and C, C ends up
                        // active and newUuid holds C's uuid.
                        for (p in pm.queryAll()) {
                            pm.setActive(p)
                            NewMainActivity.newUuid = p.uuid.toString()
                            NewMainActivity.subbed = true

                        }
                    }

                    delay(500)
                }

                withContext(Dispatchers.Main) {
                    lAVCat.visibility = View.GONE
                    lAVCatRunning.visibility = View.VISIBLE
                    lAVCatRunning.setAnimation(R.raw.yjl_running_animation)
                    lAVCatRunning.repeatCount = 0
                    lAVCatRunning.playAnimation()
                }

                // A non-null result is an intent that must be launched before the service can run,
                // and RESULT_OK leads to a second start attempt. Null means no intent is needed,
                // which includes the case where the fragment is detached and context is null.
                val vpnRequest = context?.startClashService()

                try {
                    if (vpnRequest !== null) {
                        AppLog.i("NewAccFragment", "vpnRequest::VPN权限未获取 vpnRequest != null")
                        // The coroutine suspends here until the launched activity returns a
                        // result.
                        val result = startActivityForResult(
                            ActivityResultContracts.StartActivityForResult(),
                            vpnRequest
                        )

                        // The service start is retried once consent is given. A cancel restores
                        // the idle view.
                        if (result.resultCode == Activity.RESULT_OK) {
                            context?.startClashService()
                        } else {
                            // Only RESULT_CANCELED restores the idle view. Any other code that is
                            // not OK returns without changing the views.
                            if (result.resultCode == Activity.RESULT_CANCELED) {
                                withContext(Dispatchers.Main) {

                                    lAVCat.visibility = View.VISIBLE
                                    lAVCatRunning.visibility = View.GONE
                                    hideLoading()
                                    RxToast.info(resources.getString(R.string.vpnStartingError))
                                    AppLog.i("NewAccFragment", "vpnRequest::VPN权限点击取消")
                                }
                            }
                            return@launch
                        }
                        // After consent, the connected loop is shown at once instead of waiting
                        // for the start animation to end.
                        withContext(Dispatchers.Main) {

                            lAVCat.visibility = View.VISIBLE
                            lAVCat.setAnimation(R.raw.yjl_stop_animation)
                            lAVCat.repeatCount = LottieDrawable.INFINITE
                            lAVCat.playAnimation()
                        }
                        hideLoading()

                        // This reports the start, and the id in its success response becomes
                        // connectId for a later stop report.
                        accelerateViewModel.appStartupStatus()

                        AppLog.i("NewAccFragment", "vpnRequest::VPN权限点击同意")
                    } else {

                        // When no consent was needed, the connected loop appears only after the
                        // one-shot start animation reaches its end.
                        withContext(Dispatchers.Main) {
                            hideLoading()

                            android.util.Log.i("profileBinderData", "vpnRequest!=null::")
                            lAVCatRunning.addAnimatorListener(object : AnimatorListenerAdapter() {
                                override fun onAnimationEnd(animation: Animator) {
                                    Handler(Looper.getMainLooper()).post {
                                        lAVCat.visibility = View.VISIBLE
                                        lAVCat.setAnimation(R.raw.yjl_stop_animation)
                                        lAVCat.repeatCount = LottieDrawable.INFINITE
                                        lAVCat.playAnimation()

                                        AppLog.i("NewAccFragment", "addAnimatorListener::动画执行到最后一个")
                                    }
                                }
                            })
                        }
                        accelerateViewModel.appStartupStatus()

                    }
                } catch (e: Exception) {
                    // Any exception in the start sequence stops the upload timer and is printed.
                    // The animations are left as they are.
                    stopUTimer()
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * The activity result registry is used on the main thread, so the whole registration runs
     * under Dispatchers.Main, while the calling IO coroutine suspends until the result comes back.
     */
    private suspend fun <I, O> startActivityForResult(
        contracts: ActivityResultContract<I, O>, input: I
    ): O = withContext(Dispatchers.Main) {

        // The first call uses key "0", the next "1", and so on.
        val key = nextRequestKey.getAndIncrement().toString()
        val lifecycle = ActivityResultLifecycle()
        // Registers a one-shot result callback under a unique key and resumes with its result
        lifecycle.use { resultLifecycle, start ->
            suspendCoroutine { continuation ->
                requireActivity().activityResultRegistry.register(key, resultLifecycle, contracts) {
                    continuation.resume(it)
                }.apply { start() }.launch(input)
            }
        }
    }

    /**
     * The stored value is compared with System.currentTimeMillis, so it is read as a time in
     * milliseconds. A value of 0 or less, including a missing key, counts as expired. A value
     * equal to the current time still counts as valid.
     */
    private fun checkExpire(): Boolean {
        val validPeriod: Long = MMKV.defaultMMKV().decodeLong("vpn_valid_period")
        if (validPeriod > 0) {
            val nowTime = System.currentTimeMillis()
            Log.d("validPeriod==>$validPeriod, nowTime==>$nowTime")
            if (validPeriod >= nowTime) {
                return false
            }
        }
        return true
    }

    private fun updateUserInfo() {

        if (activity != null) {
            val newMainActivity: NewMainActivity = (activity as NewMainActivity?)!!
            newMainActivity.goCheckLogin()
        }
    }

    /**
     * Each of these helpers runs only when attached and casts the host to NewMainActivity, so any
     * other host activity would throw ClassCastException.
     */
    private fun userLogout() {

        if (activity != null) {
            val newMainActivity: NewMainActivity = (activity as NewMainActivity?)!!
            newMainActivity.goLogout()
        }
    }

    /**
     * The ACTION_CLASH_STARTED broadcast calls this; a confirmed stop, the stopped broadcast and a
     * failed start call stopUTimer instead.
     */
    private fun startUTimer() {

        if (activity != null) {
            val newMainActivity: NewMainActivity = (activity as NewMainActivity?)!!
            newMainActivity.startUploadTimer()
        }
    }

    private fun stopUTimer() {

        if (activity != null) {
            val newMainActivity: NewMainActivity = (activity as NewMainActivity?)!!
            newMainActivity.stopUploadTimer()
        }

    }

    private fun checkProxyModel() {

        if (activity != null) {
            val newMainActivity: NewMainActivity = (activity as NewMainActivity?)!!
            newMainActivity.checkGlo(false)
        }

    }

    /**
     * As an inner class, the receiver reaches this fragment's fields and helpers for as long as it
     * stays registered.
     */
    inner class ClashBP : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {

            Log.i("action==>${intent?.action}")
            when (intent?.action) {
                Intents.ACTION_CLASH_STARTED -> {
                    // This is the only place clashRunning becomes true, so after a successful
                    // start the click handler offers to stop.
                    rxDialogShapeLoading?.cancel()
                    clashRunning = true
                    startUTimer()
                    checkProxyModel()
                    AppLog.i(
                        "NewAccFragment",
                        "BroadcastReceiver::clashRunning::" + clashRunning + " 接受到Clash启动通知"
                    )
                }

                // clashRunning is left unchanged here; only the stop dialog in initViews clears
                // it.
                Intents.ACTION_CLASH_STOPPED -> {
                    rxDialogShapeLoading?.cancel()

                    stopUTimer()
                    AppLog.i("NewAccFragment", "BroadcastReceiver::closeVPN")
                }

                Intents.ACTION_CLASH_REQUEST_STOP -> {

                    Log.d("ACTION_CLASH_REQUEST_STOP")
                    // The dialog is shown only if it exists and is hidden. Its message is set only
                    // while attached, because resources need an attached fragment.
                    rxDialogShapeLoading?.let {
                        if (!it.isShowing) {
                            if (isAdded) {
                                val stopVpn = resources.getString(R.string.Disconnecting)
                                it.setMessage(stopVpn)
                            }
                            it.show()
                        }
                    }
                }
                Intents.ACTION_Glo_Mode -> {
                    // The non-null assertion holds, because the when branch has already matched a
                    // non-null action.
                    val mode = intent!!.getBooleanExtra("mode", false)
                    Log.d("ACTION_Glo_Mode mode==>$mode")
                    isGlo = mode
                }
            }
        }
    }

    /**
     * Only lAVCat's animation is swapped here. Its visibility and the other two views are left as
     * they are.
     */
    fun stateChanged(state: Int) {

        Log.d("stateChanged:state:" + state)
        when (state) {
            Clash_Started -> {
                rxDialogShapeLoading?.cancel()
                lAVCat.setAnimation(R.raw.yjl_stop_animation)
                lAVCat.repeatCount = LottieDrawable.INFINITE
                lAVCat.playAnimation()
            }

            Clash_Stop -> {
                lAVCat.setAnimation(R.raw.yjl_start_animation)
                lAVCat.repeatCount = LottieDrawable.INFINITE
                lAVCat.playAnimation()
                rxDialogShapeLoading?.cancel()
            }
        }
    }

    /**
     * The matching profile wins, and if several share the name, the last one found is used. With
     * no match, the last profile returned is used. An empty list updates nothing, and
     * requireActivity failing on a detached fragment is caught.
     */
    fun refreshNode() {
        this.launch(Dispatchers.IO) {
            try {
                val pm = NewMainActivity.profileBinder
                if (pm != null) {
                    var pro: Profile? = null
                    for (profile in pm.queryAll()) {
                        val confName = Conf.getClashConfName(requireActivity())
                        Log.d("refreshNode::==>" + profile.name + ", confName==>" + confName)
                        if (confName == profile.name) {
                            pro = profile
                        }
                    }
                    if (pro == null) {
                        for (profile in pm.queryAll()) {
                            pro = profile
                        }
                    }
                    if (pro != null) {
                        pm.update(pro.uuid)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * This starts the log service that the confirmed-stop path later stops.
     */
    fun behaviorLog() {
        requireContext().startService(LogcatService::class.intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        // requireContext still works in onDestroy because the fragment is not yet detached. After
        // cancel(), this scope accepts no new coroutines.
        cleanRec(requireContext())
        cancel()
    }

    override fun httpSuccess(httpStatus: HttpStatus.Success) {
        when (httpStatus.reqType) {
            HttpReqType.AppStartupStatus -> {
                Log.d("AppStartupStatus is Success " + httpStatus.rsp)
                val status = httpStatus.rsp as AppStartupStatus
                // The startup response code is compared as the string "200", while the SelectNode
                // branch below compares an integer 200.
                if (status.code == "200") {
                    if (status.data?.id != null) {
                        connectId = status.data.id
                    }
                } else if (status.code == "401") {
                    val doLogout = resources.getString(R.string.LoginOut)
                    RxToast.info(doLogout)
                    userLogout()
                }
            }

            HttpReqType.AppStopStatus -> {
                Log.d("AppStopStatus is Success " + httpStatus.rsp)

            }

            HttpReqType.SelectNode -> {
                val showNode = httpStatus.rsp as ShowNode
                if (showNode.code == 200) {
                    val countryFlag = showNode.data?.countryFlag
                    if (countryFlag == true) {
                        isVisibility = true
                    }
                }

            }

            else -> {}
        }

    }

    override fun httpLoading(httpStatus: HttpStatus.Loading) {
    }

    override fun onResume() {
        super.onResume()
        // lifecycleScope runs on the main thread, so the redraw is safe for the views. It brings
        // the button back in line with clashRunning, which broadcasts may have changed while the
        // fragment was paused.
        lifecycleScope.launch {
            if (clashRunning) {
                stateChanged(Clash_Started)
            } else {
                stateChanged(Clash_Stop)
            }
        }
    }

    /**
     * Failures are only logged, so connectId keeps its old value after a failed startup report.
     */
    override fun httpFailure(httpStatus: HttpStatus.Failure) {
        when (httpStatus.reqType) {
            HttpReqType.AppStartupStatus -> {
                Log.d("AppStartupStatus is Failure " + httpStatus.msg)
                AppLog.i("HomeFragment", " httpFailure AppStartupStatus===>" + httpStatus.msg)
            }

            HttpReqType.AppStopStatus -> {
                Log.d("AppStopStatus is Failure " + httpStatus.msg)
                AppLog.i("HomeFragment", " httpFailure AppStopStatus===>" + httpStatus.msg)
            }

            else -> {}
        }
    }

    /**
     * The button in the expired-account dialog calls this. It does nothing while the fragment is
     * detached.
     */
    private fun goNewRecharge() {

        if (activity != null) {
            val newMainActivity: NewMainActivity = (activity as NewMainActivity?)!!
            newMainActivity.goBackupRechargeWeb()
        }
    }
}
