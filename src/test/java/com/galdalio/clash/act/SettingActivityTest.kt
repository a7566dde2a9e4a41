/*
 * Tests SettingActivity's language switch, logout, profile repair and log upload against a local
 * BackendServer. setUp logs in, sets the expiry one day ahead, points the object-store endpoint at
 * the same server through a system property, and gives NewMainActivity a ProfileManager plus a
 * subscription URL built from the login's vpnToken. Most actions finish on background threads, so
 * tests poll with the local await, which idles the main looper every 50 ms for up to 20 s.
 */
package com.galdalio.clash.act

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galdalio.clash.R
import com.galdalio.clash.TestBackend
import com.galdalio.clash.TestSigning
import com.galdalio.clash.backend.BackendServer
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.net.http.NetService
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.pelvarel.vpn.service.ProfileManager
import com.pelvarel.vpn.service.store.ServiceStore
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val mmkv get() = MMKV.defaultMMKV()
    private lateinit var server: BackendServer
    private val account = "set@example.org"
    private lateinit var userId: String

    @Before
    fun setUp() {
        server = TestBackend.start()
        // Reads the API origin from the clash.api.origin property and reuses it as the
        // object-store endpoint, so log uploads reach the same server.
        val base = System.getProperty("clash.api.origin")
        System.setProperty("clash.oss.endpoint", base)
        val login = TestBackend.logIn(server, account)
        userId = login.data.userId!!
        // An expiry one day ahead keeps the account valid for the screens under test.
        mmkv.encode("vpn_valid_period", System.currentTimeMillis() + 86_400_000L)
        NewMainActivity.profileBinder = ProfileManager(app)
        NewMainActivity.subUrl = "$base/sub/${login.data.vpnToken}"
    }

    @After
    fun tearDown() {
        TestBackend.stop(server)
        // Cleared so the endpoint does not carry over into later tests in the same JVM.
        System.clearProperty("clash.oss.endpoint")
    }

    private fun await(what: String, done: () -> Boolean) {
        val until = System.currentTimeMillis() + 20_000
        while (!done()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < until)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    private fun open() = Robolectric.buildActivity(SettingActivity::class.java).setup().get()

    /**
     * The log path is applogs under the app's files dir, named after the process with a .log
     * suffix; the upload test writes this file and expects it to be deleted.
     */
    private fun logFile() = File(File(app.filesDir, "applogs"), Application.getProcessName() + ".log")

    /** Picking Chinese (Simplified) saves it, restarts into the splash screen and the screen then reads in it. */
    @Test
    fun switchesLanguage() {
        val activity = open()
        activity.findViewById<android.view.View>(R.id.clLanguageSwitching).performClick()
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        val rows = sheet.findViewById<RecyclerView>(R.id.RvLanguage)!!
        rows.measure(0, 0); rows.layout(0, 0, 1000, 1000)
        // Row 0 of the language sheet is the entry saved as Chinese-CN.
        rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<android.view.View>(R.id.clBox).performClick()

        assertEquals("Chinese-CN", mmkv.decodeString("languageInfo"))
        val restart = shadowOf(activity).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, restart.component!!.className)
        // The restart has to clear the task, and the settings screen finishes and closes the
        // sheet.
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(activity.isFinishing)
        assertFalse(sheet.isShowing)

        // A new settings screen reads the saved language, so its mode name appears in that
        // language.
        val again = open()
        assertEquals("智能模式", again.findViewById<TextView>(R.id.tvModeName).text.toString())
    }

    /** Logging out clears the session, deletes the profiles and lands on the login screen. */
    @Test
    fun logsOut() {
        // setSub2 imports the subscription, leaving exactly one profile for the logout to delete.
        runBlocking { NewMainActivity.setSub2(NewMainActivity.subUrl!!) }
        assertEquals(1, runBlocking { NewMainActivity.profileBinder!!.queryAll() }.size)
        val activity = open()
        activity.findViewById<TextView>(R.id.tvExit).performClick()

        val login = shadowOf(activity).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertNull(mmkv.decodeString("ph_token", null))
        // Profile deletion finishes asynchronously, hence the wait.
        await("profiles deleted") { runBlocking { NewMainActivity.profileBinder!!.queryAll() }.isEmpty() }
    }

    /** Repair deletes the profiles and fetches the subscription again. */
    @Test
    fun repairsProfiles() {
        // The subscription is served to a paying member only: pay an order (tests only).
        runBlocking {
            // Calls the API directly with the stored token to buy the first grade, then marks that
            // order paid.
            val api = NetService.getInstances().createHttps(HttpApi::class.java)
            val user = mapOf("phoneNumber" to account, "userId" to userId, "phToken" to mmkv.decodeString("ph_token")!!)
            val grade = api.phRechargeInfo(user).data!!.grade!!.first()
            val order = api.phPay(user + mapOf("totalFee" to grade.amount.toString(), "rechargeDays" to grade.days.toString(),
                "payType" to "1", "pointCard" to "0", "terminalType" to "2"))
            server.setOrderPaid(order.data!!.outTradeNo!!)
        }
        // setSub2 returns non-null when the subscription was imported.
        assertTrue(runBlocking { NewMainActivity.setSub2(NewMainActivity.subUrl!!) } != null)
        val before = runBlocking { NewMainActivity.profileBinder!!.queryAll() }.single().uuid
        // A saved node name that the repair has to clear.
        mmkv.encode("node_select_name_key", "old")
        val activity = open()
        activity.findViewById<android.view.View>(R.id.clInit).performClick()

        val toasts = listOf(app.getString(R.string.RepairCompletedInit), app.getString(R.string.FixTimeout))
        // Waits for either the success toast or the timeout toast, then requires success, so a
        // timeout fails here.
        await("repair toast") { ShadowToast.getTextOfLatestToast() in toasts }
        assertEquals(toasts[0], ShadowToast.getTextOfLatestToast())
        val after = runBlocking { NewMainActivity.profileBinder!!.queryAll() }.single()
        // Repair replaces the profile: there is still one, with a new uuid, and the nodes are
        // loaded again.
        assertNotEquals(before, after.uuid)
        assertTrue(ServiceStore(app).nodes.isNotEmpty())
        assertNull(mmkv.decodeString("node_select_name_key", null))
    }

    /** The log goes to the object store and is deleted; a store that refuses it leaves the file. */
    @Test
    fun uploadsTheLog() {
        logFile().parentFile!!.mkdirs()
        logFile().writeText("line one\n")
        val activity = open()
        activity.findViewById<android.view.View>(R.id.clUpLoad).performClick()
        await("log stored") { server.storedObjectKeys().isNotEmpty() }
        val key = server.storedObjectKeys().single()
        // The object key has to start with the bucket, the app path and the account, then repeat
        // the account followed by an underscore.
        assertTrue(key, key.startsWith("example-bucket/app/errlog/com.pelvarel.vpn/$account/${account}_"))
        assertTrue(String(server.storedObject(key)!!).startsWith("line one\n"))
        await("log deleted") { !logFile().exists() }
        assertEquals(app.getString(R.string.BehaviorLogSuccessfully), ShadowToast.getTextOfLatestToast())

        // An object store that issued no such credentials refuses the PUT.
        val other = BackendServer(TestSigning.install())
        System.setProperty("clash.oss.endpoint", other.start().trimEnd('/'))
        try {
            logFile().writeText("line two\n")
            activity.findViewById<android.view.View>(R.id.clUpLoad).performClick()
            await("error toast") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.BehaviorLogError) }
            // After a refused upload the log file stays, and nothing is stored.
            assertTrue(logFile().exists())
            assertTrue(other.storedObjectKeys().isEmpty())
        } finally {
            // Stopped in finally so the server is freed even when an assertion fails.
            other.stop()
        }
    }
}
