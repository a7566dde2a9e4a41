/*
 * Covers older settings, web view and node-switching screens under Robolectric: language
 * switching, crash-log upload to an object store, URL loading with host fallback, and the node
 * screen's countdown and selection. Tests needing a server start one through TestBackend and read
 * its origin from clash.api.origin. They clear the properties they set and stop the server in
 * finally blocks, so later tests start clean. Time-based behavior is driven by advancing the main
 * looper's clock with idleFor.
 */
package com.pelvarel.vpn.act

import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import com.galdalio.clash.R
import com.galdalio.clash.TestBackend
import com.galdalio.clash.failLoad
import com.galdalio.clash.act.NewMainActivity
import com.galdalio.clash.act.SplashActivity
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.net.http.NetService
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.pelvarel.vpn.service.ProfileManager
import com.pelvarel.vpn.webview.BZYWebViewNormal
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import android.Manifest
import android.content.pm.PackageManager
import java.io.File
import java.time.Duration

/** The older version's screens, each started directly. */
@RunWith(RobolectricTestRunner::class)
class OldScreensCTest {

    private val app = RuntimeEnvironment.getApplication()
    private val mmkv get() = MMKV.defaultMMKV()

    /** The old set-up screen's language sheet: picking Traditional Chinese stores it and restarts into the splash screen. */
    @Test
    fun setUpSwitchesTheLanguage() {
        val activity = Robolectric.buildActivity(SetUpActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.ClApplicationLanguage).performClick()
        // The language sheet is the latest BottomSheetDialog. Its list is laid out by hand so row
        // 1 gets a view holder.
        val rows = (ShadowDialog.getLatestDialog() as BottomSheetDialog).findViewById<RecyclerView>(R.id.RvLanguage)!!
        rows.measure(0, 0); rows.layout(0, 0, 1000, 1000)
        rows.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals("Chinese-HK", mmkv.decodeString("languageInfo"))
        val restart = shadowOf(activity).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, restart.component!!.className)
        // FLAG_ACTIVITY_CLEAR_TASK on the restart intent means the splash screen starts in a fresh
        // task.
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    /** The old set-up screen's crash-log upload: no file shows "No crash logs"; a file goes to the object store and is deleted. */
    @Test
    fun setUpUploadsTheCrashLog() {
        val server = TestBackend.start()
        // The object-store endpoint is pointed at the same local server, so uploaded files land
        // where storedObjectKeys and storedObject can read them.
        System.setProperty("clash.oss.endpoint", System.getProperty("clash.api.origin"))
        try {
            TestBackend.logIn(server, "13900000004")
            // Storage permissions are granted up front, so the click goes straight to looking for
            // logs.
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
            val activity = Robolectric.buildActivity(SetUpActivity::class.java).setup().get()
            activity.findViewById<View>(R.id.ClUpErrorLog).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(app.getString(R.string.NoErrorLogs), ShadowToast.getTextOfLatestToast())

            // The log goes in the app's external CrashLog folder. After the upload, the file must
            // be gone and the success toast shown.
            val log = File(activity.getExternalFilesDir("CrashLog"), "crash-1.txt").apply { writeText("crash one\n") }
            activity.findViewById<View>(R.id.ClUpErrorLog).performClick()
            TestBackend.await { !log.exists() && ShadowToast.getTextOfLatestToast() == app.getString(R.string.LogUploadedSuccessfully) }
            // Exactly one object must be stored. Its key carries the account's errlog prefix, and
            // its bytes match the file text.
            val key = server.storedObjectKeys().single()
            assertTrue(key, key.contains("app/errlog/13900000004_"))
            assertEquals("crash one\n", String(server.storedObject(key)!!))
        } finally {
            System.clearProperty("clash.oss.endpoint")
            TestBackend.stop(server)
        }
    }

    /** The crash-log upload's loading dialog closes however it stops: permissions denied, the log gone before the upload parameters come, the upload failing. */
    @Test
    fun setUpCrashLogUploadClosesItsLoadingWhenItStops() {
        val server = TestBackend.start()
        // The object store is pointed at a localhost port where uploads are expected to fail,
        // while the API server still answers.
        System.setProperty("clash.oss.endpoint", "http://127.0.0.1:1")
        try {
            TestBackend.logIn(server, "13900000005")
            val activity = Robolectric.buildActivity(SetUpActivity::class.java).setup().get()
            val upload = activity.findViewById<View>(R.id.ClUpErrorLog)
            upload.performClick()
            // The first click asks for storage permissions. The test answers with every one
            // denied, and the loading dialog must then be closed.
            val request = shadowOf(activity).lastRequestedPermission
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
            shadowOf(Looper.getMainLooper()).idle()
            assertFalse(activity.baseLoading!!.isShowing)

            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
            // With permissions granted and a log present, the click starts the flow. The file is
            // deleted after one idle, before the upload parameters arrive, and loading must still
            // close.
            val log = File(activity.getExternalFilesDir("CrashLog"), "crash-1.txt").apply { writeText("crash one\n") }
            upload.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            log.delete()
            TestBackend.await { !activity.baseLoading!!.isShowing }

            // A third attempt, with the log back in place, reaches the failing endpoint. It must
            // show the failure toast with loading closed.
            log.writeText("crash one\n")
            upload.performClick()
            TestBackend.await { ShadowToast.getTextOfLatestToast() == app.getString(R.string.LogUploadedFiler) }
            assertFalse(activity.baseLoading!!.isShowing)
        } finally {
            System.clearProperty("clash.oss.endpoint")
            TestBackend.stop(server)
        }
    }

    /** The old web view loads the URL it is given, blocks mixed content, and leaves it for another host only when the page itself fails. */
    @Test
    fun oldWebViewLoadsItsUrl() {
        val url = "https://example.org/pay"
        // router_host holds the set of other hosts used when the page fails.
        mmkv.encode("router_host", setOf("https://other.example"))
        val intent = Intent(app, BZYWebViewNormal::class.java).putExtra("url", url)
        val activity = Robolectric.buildActivity(BZYWebViewNormal::class.java, intent).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webView)
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)
        // A failing subresource outside the main frame must leave the loaded URL unchanged.
        activity.wb.failLoad(webView, "https://example.org/logo.png", mainFrame = false)
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        // A main-frame failure must reload the page from the other host.
        activity.wb.failLoad(webView, url, mainFrame = true)
        assertTrue(shadowOf(webView).lastLoadedUrl.startsWith("https://other.example/"))
    }

    /** Restarted while fetching, the old node screen keeps one countdown: it rebuilds the profile and gives the rebuild its own time before it gives up. */
    @Test
    fun nodeSwitchingGivesTheRebuildItsTimeBeforeItGivesUp() {
        val controller = Robolectric.buildActivity(NodeSwitchingActivity::class.java).setup()
        // The screen is stopped and restarted mid-fetch. Advancing the clock 10 s leaves it open
        // and 5 s more closes it, so the single timeout lies between 10 and 15 s.
        controller.stop().start()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertFalse(controller.get().isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(controller.get().isFinishing)
    }

    /** The old node screen updates the member's subscription, lists its nodes and returns the picked one. */
    @Test
    fun nodeSwitchingListsTheSubscriptionsNodesAndReturnsThePickedOne() {
        val server = TestBackend.start()
        val user = "13900000003"
        val login = TestBackend.logIn(server, user).data
        try {
            // Builds a paid subscription through the HTTP API. The first recharge grade is ordered
            // with payType 1 and marked paid on the server. The main activity's profile binder and
            // subscription URL are then set to the user's /sub/ link built from the vpnToken.
            runBlocking {
                val api = NetService.getInstances().createHttps(HttpApi::class.java)
                val who = mapOf("phoneNumber" to user, "userId" to login.userId!!, "phToken" to login.phToken!!)
                val grade = api.phRechargeInfo(who).data!!.grade!!.first()
                val order = api.phPay(who + mapOf("totalFee" to grade.amount.toString(), "rechargeDays" to grade.days.toString(),
                    "payType" to "1", "pointCard" to "0", "terminalType" to "2"))
                server.setOrderPaid(order.data!!.outTradeNo!!) // paid by test code only
                NewMainActivity.profileBinder = ProfileManager(app)
                NewMainActivity.setSub2(System.getProperty("clash.api.origin") + "/sub/" + login.vpnToken)
            }
            val activity = Robolectric.buildActivity(NodeSwitchingActivity::class.java).setup().get()
            val list = activity.findViewById<RecyclerView>(R.id.rvNodeChange)
            // More than one node is needed so that position 1 exists to pick.
            TestBackend.await { activity.nodeListAdapter.itemCount > 1 }
            list.measure(0, 0); list.layout(0, 0, 1080, 1920)
            val node = activity.nodeListAdapter.getItem(1).name
            list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
            TestBackend.await { activity.isFinishing }
            assertEquals(node, mmkv.decodeString("node_select_name_key"))
            // The picked node is returned with result code 3 and also kept in MMKV under
            // node_select_name_key.
            assertEquals(3, shadowOf(activity).resultCode)
            assertEquals(node, shadowOf(activity).resultIntent.getStringExtra("select_node_name"))
        } finally {
            // The static profileBinder is reset so later tests do not see this ProfileManager.
            NewMainActivity.profileBinder = null
            TestBackend.stop(server)
        }
    }
}
