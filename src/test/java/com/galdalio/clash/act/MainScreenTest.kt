/*
 * Runs NewMainActivity end to end under Robolectric, with a local BackendServer started through
 * TestBackend and the engine classes of com.pelvarel.vpn. Each test resets companion state in
 * setUp, logs in through the same view models the app uses, opens the main screen and waits for
 * ServiceStore to hold nodes. connect makes ShadowVpnService.prepare return an intent so a consent
 * request is started, answers it, and takes the ClashService start out of the started-service
 * queue. Network and engine work run on other threads, so the polling helpers idle the main looper
 * between short sleeps.
 */
package com.galdalio.clash.act

import com.galdalio.clash.TestBackend.response
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galdalio.clash.R
import com.galdalio.clash.TestBackend
import com.galdalio.clash.backend.BackendServer
import com.galdalio.clash.entity.CheckLoginRsp
import com.galdalio.clash.entity.ClashNodebBean
import com.galdalio.clash.fragment.NewAccFragment
import com.galdalio.clash.fragment.recharge.RechargeViewModel
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.entity.PayRsp
import com.galdalio.clash.net.http.entity.RechargeInfoRsp
import com.galdalio.clash.service.ShadowTunBuilder
import com.galdalio.clash.util.AESUtil
import com.galdalio.clash.view.adapter.NodeTzListAdapter
import com.galdalio.clash.vm.LoginAtyVM
import com.pelvarel.vpn.core.Clash
import com.pelvarel.vpn.core.bridge.Bridge
import com.pelvarel.vpn.core.model.TunnelState
import com.pelvarel.vpn.service.ClashService
import com.pelvarel.vpn.service.ProfileManager
import com.pelvarel.vpn.service.store.ServiceStore
import com.tencent.mmkv.MMKV
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService
import java.time.Duration

/** The main screen against the backend and engine stand-ins: connect, node, mode, disconnect, recharge. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class])
class MainScreenTest {

    /**
     * The account every test logs in with; recharge requests also send it as the phone number.
     */
    private val user = "13900000000"
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A new server for each test, started in setUp and stopped in tearDown.
     */
    private lateinit var server: BackendServer
    private lateinit var mmkv: MMKV

    @Before
    fun setUp() {
        // MMKV has to be initialized before defaultMMKV() works; the app code under test reads the
        // same store.
        MMKV.initialize(app)
        mmkv = MMKV.defaultMMKV()
        server = TestBackend.start()
        // These static fields belong to the classes, not to one activity, so each test sets them
        // to known values before any screen is built.
        NewMainActivity.profileBinder = null
        NewMainActivity.subbed = false
        NewMainActivity.subUrl = null
        NewAccFragment.clashRunning = false
        NewAccFragment.isGlo = false
    }

    @After
    fun tearDown() {
        TestBackend.stop(server)
    }

    /**
     * Runs main-looper tasks that fall due within the next 10 ms of virtual time, so posted
     * callbacks and short delays fire.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))

    /**
     * Polls done until it is true, idling the looper and sleeping 10 ms each round; once the given
     * seconds of wall-clock time have passed (10 by default), it fails with the given name.
     */
    private fun waitFor(what: String, seconds: Int = 10, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            idle()
            Thread.sleep(10)
        }
    }

    private fun enc(s: String) = AESUtil.byteArrayToHexStr(AESUtil.encrypt(s))

    /** Logs in as LoginActivity does; [paid] buys a membership first (the stand-in's paid flag, test-only). */
    private fun logIn(paid: Boolean) {
        // The login response supplies the phToken and userId that the recharge info request needs.
        val login = TestBackend.logIn(server, user)
        if (paid) {
            val recharge = RechargeViewModel()
            val info = response(recharge, HttpReqType.GET_RECHARGE_INFO) {
                recharge.getPhRechargeInfo(user, login.data.phToken!!, login.data.userId!!)
            } as RechargeInfoRsp
            // Orders the first grade with pay type "1" and marks the order paid directly on the
            // server, so no pay page is involved.
            val order = response(recharge, HttpReqType.PAY) { recharge.pay("1", info.data!!.grade!!.first(), "") } as PayRsp
            server.setOrderPaid(order.data!!.outTradeNo!!)
        }
        // Copies the expiry that checkLogin reports into vpn_valid_period, so the main screen sees
        // this account as paid or expired.
        val vm = LoginAtyVM()
        val check = response(vm, HttpReqType.CHECK_LOGIN) { vm.checkLogin() } as CheckLoginRsp
        mmkv.encode("vpn_valid_period", check.data!!.vpnExpireTime!!)
    }

    private fun openMain(): ActivityController<NewMainActivity> {
        // setup() builds and resumes the activity; the node list arrives asynchronously, so this
        // waits until ServiceStore holds nodes before any tap that depends on them.
        val main = Robolectric.buildActivity(NewMainActivity::class.java).setup()
        waitFor("nodes") { ServiceStore(app).getNodes().isNotEmpty() }
        return main
    }

    /**
     * Clicks the view, then lets 10 ms of looper work run so the work the click handler posts is
     * done.
     */
    private fun Activity.click(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    /** The next started service of [cls], skipping others (the log collector starts first). */
    private fun startedService(cls: Class<*>): Intent? {
        // Drains Robolectric's queue of started services and drops intents for other classes;
        // returns null once the queue is empty. Dropped intents are gone for later calls.
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return null
            if (intent.component?.className == cls.name) return intent
        }
    }

    /** Taps connect; the consent screen answers [consent]. Returns the started VPN service's intent, if any. */
    private fun connect(main: NewMainActivity, consent: Int): Intent? {
        // A non-null prepare result means consent is still needed, so tapping connect starts that
        // intent for a result.
        ShadowVpnService.setPrepareResult(Intent("consent"))
        main.click(R.id.lAVCat)
        waitFor("consent request") { shadowOf(main).peekNextStartedActivityForResult() != null }
        val request = shadowOf(main).nextStartedActivityForResult
        // Cleared before the answer, so a later prepare call finds consent already granted.
        ShadowVpnService.setPrepareResult(null)
        // Delivers the chosen result code for the request just captured, as if the user had
        // answered the system dialog.
        shadowOf(main).receiveResult(request.intent, consent, null)
        if (consent != Activity.RESULT_OK) {
            // There is no service start to wait for, so 20 rounds of idle plus a 10 ms sleep give
            // the refusal time to settle.
            repeat(20) { idle(); Thread.sleep(10) }
            return null
        }
        var start: Intent? = null
        // Keeps the first ClashService start; other started services are dropped along the way.
        waitFor("service start") { startedService(ClashService::class.java)?.also { start = it } != null }
        return start
    }

    @Test
    fun connectPickNodeSwitchModeDisconnect() {
        logIn(paid = true)
        val controller = openMain()
        val main = controller.get()

        val start = connect(main, Activity.RESULT_OK)!!
        // Robolectric does not run started services by itself, so the captured intent is handed to
        // a built ClashService with start id 1.
        val service = Robolectric.buildService(ClashService::class.java, start).create().startCommand(0, 1)
        // The running flag changes on another thread, so this waits instead of asserting at once.
        waitFor("running state") { NewAccFragment.clashRunning }
        assertTrue(Bridge.running)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.lAVCat).visibility)

        // Node choice: NodeGroupActivity lists the first group; the picked node reaches the engine's selector.
        main.click(R.id.tv_main_node)
        val nodeIntent = shadowOf(main).nextStartedActivityForResult
        assertEquals(NodeGroupActivity::class.java.name, nodeIntent.intent.component!!.className)
        val nodes = Robolectric.buildActivity(NodeGroupActivity::class.java, nodeIntent.intent).setup().get()
        val list = nodes.findViewById<RecyclerView>(R.id.rv_node_list)
        // Waits for more than two rows; the last row is then the node picked below.
        waitFor("node list") { (list.adapter?.itemCount ?: 0) > 2 }
        // Children are laid out only after measure and layout; a 1080 by 20000 px layout binds
        // every row, so the last position has a view holder.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 20000)
        val row = list.findViewHolderForAdapterPosition(list.adapter!!.itemCount - 1)!!.itemView
        val picked = row.findViewById<TextView>(R.id.node_list_item_tv_node_name).text.toString()
        row.performClick()
        val result = shadowOf(nodes).resultIntent
        // The node screen reports a pick with result code 2, which is handed back to the main
        // screen as that screen's result.
        assertEquals(2, shadowOf(nodes).resultCode)
        shadowOf(main).receiveResult(nodeIntent.intent, 2, result)
        // The pick reaches the engine asynchronously; the current selection of the Proxy group has
        // to become the picked node's name.
        waitFor("selector") { Bridge.nativeQueryGroup("Proxy")?.now == picked }

        // Mode: global, then rule, in the engine.
        main.click(R.id.tv_main_mode)
        val modeIntent = shadowOf(main).nextStartedActivityForResult
        val mode = Robolectric.buildActivity(ConnectionModeActivity::class.java, modeIntent.intent).setup().get()
        mode.click(R.id.clGlobalMode)
        // The main screen gets back a cancel result; the mode change is checked in the engine and
        // in MMKV, not through this result.
        shadowOf(main).receiveResult(modeIntent.intent, Activity.RESULT_CANCELED, null)
        waitFor("global mode") { Clash.queryOverride(Clash.OverrideSlot.Session).mode == TunnelState.Mode.Global }
        assertTrue(mmkv.decodeBool("global_model", false))
        // Switching to global also moves the GLOBAL group's selection to the node picked earlier.
        waitFor("global selector") { Bridge.nativeQueryGroup("GLOBAL")?.now == picked }
        // A second click on the same mode screen returns to rule mode, and isGlo has to follow.
        mode.click(R.id.cardIntelligentModeSelect)
        waitFor("rule mode") { Clash.queryOverride(Clash.OverrideSlot.Session).mode == TunnelState.Mode.Rule }
        assertFalse(NewAccFragment.isGlo)

        // Disconnect after the confirm dialog.
        main.click(R.id.lAVCat)
        // Tapping connect while running opens a confirm dialog, and its sure button ends the
        // connection.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_sure).performClick()
        idle()
        assertFalse(NewAccFragment.clashRunning)
        // The service is destroyed by hand, after which Bridge.running has to be false.
        service.destroy()
        idle()
        assertFalse(Bridge.running)
        // Ends the main activity's lifecycle before the test returns.
        controller.pause().stop().destroy()
    }

    @Test
    fun consentRefusedLeavesTheServiceStopped() {
        logIn(paid = true)
        val controller = openMain()
        // On refusal connect returns null, and no ClashService start may remain in the queue.
        assertNull(connect(controller.get(), Activity.RESULT_CANCELED))
        assertNull(startedService(ClashService::class.java))
        assertFalse(NewAccFragment.clashRunning)
        // The idle connect animation stays visible and the running one stays hidden.
        assertEquals(View.VISIBLE, controller.get().findViewById<View>(R.id.lAVCat).visibility)
        assertEquals(View.GONE, controller.get().findViewById<View>(R.id.lAVCatRunning).visibility)
        controller.pause().stop().destroy()
    }

    @Test
    fun expiredUserIsSentToRecharge() {
        logIn(paid = false)
        // Opened directly, without openMain's wait for nodes.
        val main = Robolectric.buildActivity(NewMainActivity::class.java).setup().get()
        main.click(R.id.lAVCat)
        // An expired account gets no consent request; a dialog appears instead, and its button
        // leads to MemberRechargeActivity.
        assertNull(shadowOf(main).peekNextStartedActivityForResult())
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.tv_pay_finish).performClick()
        idle()
        assertEquals(MemberRechargeActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun nodesNotArrivingInTimeSwitchTheHost() {
        // An unreachable subscription: no node list arrives, and after the countdown the next host is tried.
        mmkv.encode("router_host", setOf("https://a.invalid", "https://b.invalid"))
        mmkv.encode("current_host", "https://a.invalid")
        // A ProfileManager is set so the node screen tries to fetch the subscription at subUrl.
        NewMainActivity.profileBinder = ProfileManager(app)
        NewMainActivity.subUrl = "https://a.invalid/sub/none"
        val nodes = Robolectric.buildActivity(NodeGroupActivity::class.java).setup().get()
        // 11 s of looper time runs past the node screen's countdown; current_host then moves to
        // the other entry, and subUrl is rewritten onto it with the same path.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        assertEquals("https://b.invalid", mmkv.decodeString("current_host"))
        assertEquals("https://b.invalid/sub/none", NewMainActivity.subUrl)
        nodes.finish()
    }

    /** The node-change screen back in front mid-countdown counts down once more, then tries one next host. */
    @Test
    fun nodeChangeScreenBackInFrontSwitchesTheHostOnce() {
        mmkv.encode("router_host", setOf("https://a.invalid", "https://b.invalid", "https://c.invalid"))
        mmkv.encode("current_host", "https://a.invalid")
        NewMainActivity.subUrl = "https://a.invalid/sub/none"
        val change = Robolectric.buildActivity(ChangeNodeActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // Pausing, stopping and resuming after 5 s brings the screen back to the front
        // mid-countdown; the next 16 s run the restarted countdown to its end.
        change.pause().stop().start().resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        // the first host and one other are tried
        assertEquals(2, mmkv.decodeStringSet("MMKV_KEY_Switch_Finsh_Set")!!.size)
        change.get().finish()
    }

    /** Binding a timed-out node's row, again after a change, leaves its delay as it is. */
    @Test
    fun timedOutNodeKeepsItsDelayWhenBound() {
        // The delay 65535 is the value this test treats as timed out, and binding must not rewrite
        // it.
        val timedOut = ClashNodebBean("Japan 01", delay = 65535)
        val adapter = NodeTzListAdapter(R.layout.node_list_item_layout)
        // An auto row comes first, so the timed-out node sits at position 1.
        adapter.setList(listOf(ClashNodebBean("auto"), timedOut))
        val list = RecyclerView(app).apply { layoutManager = LinearLayoutManager(app); this.adapter = adapter }
        // Two rounds of change plus layout bind the row twice, the second time as a rebind after a
        // change.
        repeat(2) {
            adapter.notifyItemChanged(1)
            list.measure(0, 0)
            list.layout(0, 0, 1080, 2000)
        }
        assertEquals(65535, timedOut.delay)
    }
}
