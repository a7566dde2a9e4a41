/*
 * Drives SplashActivity under Robolectric against a local BackendServer, whose origin reaches the
 * app through the clash.api.origin system property. Each test launches the activity and then waits
 * on the real request threads by pumping the main looper in waitFor. Outcomes are read from
 * started intents, dialogs, toasts, MMKV keys and the state the server recorded. setUp must run
 * before any launch so that the property is set, and tearDown stops the server and clears the
 * property so that each test starts from nothing.
 */
package com.galdalio.clash.act

import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.galdalio.clash.R
import com.galdalio.clash.TestSigning
import com.galdalio.clash.backend.BackendServer
import com.tencent.mmkv.MMKV
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    /**
     * Reassigned by refusedRegistrationShowsCaptcha, so tearDown stops whichever server is current
     * at the end.
     */
    private lateinit var server: BackendServer
    /**
     * A getter, so each use fetches the default instance afresh instead of keeping one from a
     * field initialiser.
     */
    private val mmkv get() = MMKV.defaultMMKV()

    @Before
    fun setUp() {
        // The server is built from what TestSigning.install() returns, and this runs before every
        // test.
        server = BackendServer(TestSigning.install())
        System.setProperty("clash.api.origin", server.start().trimEnd('/'))
    }

    @After
    fun tearDown() {
        server.stop()
        // Cleared so that later tests do not read the origin of a server that has been stopped.
        System.clearProperty("clash.api.origin")
    }

    /**
     * setup() takes the activity through create, start and resume, so anything shown during those
     * callbacks, such as the consent dialog, exists when it returns.
     */
    private fun launch() = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

    /** Runs the looper (the requests run on real threads) until [done] or 10 s pass. */
    private fun waitFor(done: () -> Boolean): Boolean {
        val until = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(30)
        }
        // Checks once more after the loop, so a condition met on the last pass still counts; false
        // means the 10 s ran out.
        return done()
    }

    private fun nextStarted(activity: SplashActivity): Intent? {
        var next: Intent? = null
        // nextStartedActivity removes the intent it returns, so the intent is captured inside the
        // condition rather than read again afterwards.
        waitFor { shadowOf(activity).nextStartedActivity?.also { next = it } != null }
        return next
    }

    private fun updateDialog(): Dialog {
        // The but_exit check tells the update dialog apart from any other latest dialog; the test
        // fails if none appears within the wait.
        assertTrue(waitFor { ShadowDialog.getLatestDialog()?.let { it.isShowing && it.findViewById<TextView>(R.id.but_exit) != null } == true })
        return ShadowDialog.getLatestDialog()
    }

    /**
     * Throws if the dialog has no view with that id, because findViewById then gives null.
     */
    private fun Dialog.click(id: Int) = findViewById<TextView>(id).performClick()

    /** Disagree closes the app; the links open the agreements; agree is kept, and the device finds the
     *  hosts, registers, logs in and reaches the main screen. */
    @Test
    fun consentThenRegistrationReachesMain() {
        val refused = launch()
        // The first launch shows the consent dialog, and tv_pay_cancle is the disagree button.
        ShadowDialog.getLatestDialog().click(R.id.tv_pay_cancle)
        assertTrue(refused.isFinishing)
        assertFalse(mmkv.decodeBool("is_splash_first", false))

        val splash = launch()
        val consent = ShadowDialog.getLatestDialog()
        consent.click(R.id.tvYszc)
        // Read straight after the click, with no waiting, because the agreement screen is started
        // synchronously.
        val privacy = shadowOf(splash).nextStartedActivity
        assertEquals(AgreementAndPrivacyActivity::class.java.name, privacy.component!!.className)
        assertEquals("privacy_agreement", privacy.getStringExtra("agreement"))
        consent.click(R.id.tv_pay_finish)
        assertTrue(mmkv.decodeBool("is_splash_first", false))

        // Host lookup, registration and login run on other threads, so this waits for the main
        // screen to start.
        assertEquals(NewMainActivity::class.java.name, nextStarted(splash)!!.component!!.className)
        assertTrue(mmkv.decodeStringSet("router_host")!!.any { it.startsWith("http://127.0.0.1:") })
        assertTrue(mmkv.decodeBool("is_register", false))
        assertNotNull(server.userState(SplashActivity.username))
    }

    /** A registered device checks its login: an optional update (without notes: the local text) can be left for later; a forced one
     *  shows only update/exit, downloads the APK and installs it through the FileProvider; a login the server no longer knows goes to login. */
    @Test
    fun registeredDeviceChecksLogin() {
        // Marking consent as given skips the dialog; with no release on the server, the device
        // goes straight to the main screen.
        mmkv.encode("is_splash_first", true)
        assertEquals(NewMainActivity::class.java.name, nextStarted(launch())!!.component!!.className)

        server.releaseVersion(1065, force = false, notes = false)
        val offered = launch()
        val later = updateDialog()
        assertEquals(offered.getString(R.string.NewVersion), later.findViewById<TextView>(R.id.tv_content).text)
        assertEquals(offered.getString(R.string.App_VERION_Str3), later.findViewById<TextView>(R.id.but_exit).text)
        // Choosing later on an optional update still continues to the main screen.
        later.click(R.id.but_exit)
        assertEquals(NewMainActivity::class.java.name, nextStarted(offered)!!.component!!.className)

        server.releaseVersion(1070, force = true)
        val updating = launch()
        val update = updateDialog()
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.exit), update.findViewById<TextView>(R.id.but_exit).text)
        update.click(R.id.but_update)
        // The update button downloads the APK, and the next started activity is the installer
        // intent.
        val install = nextStarted(updating)!!
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("com.pelvarel.vpn.fileprovider", install.data!!.authority)

        server.releaseVersion(1060, force = true)
        // With its tokens expired, the login check fails and the launch ends on LoginActivity.
        server.expireTokens(SplashActivity.username)
        assertEquals(LoginActivity::class.java.name, nextStarted(launch())!!.component!!.className)
    }

    /** With no host list source answering, the error toast shows and the app stays on the splash. */
    @Test
    fun noHostReachable() {
        server.stop()
        mmkv.encode("is_splash_first", true)
        val splash = launch()
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() != null })
        assertEquals(splash.getString(R.string.splashErrorTips), ShadowToast.getTextOfLatestToast())
        assertFalse(splash.isFinishing)
    }

    /** A registration the server refuses ("403") shows the captcha page, whose answer goes back to it. */
    @Test
    fun refusedRegistrationShowsCaptcha() {
        server.stop()
        server = BackendServer("0".repeat(64))
        val origin = server.start()
        System.setProperty("clash.api.origin", origin.trimEnd('/'))
        mmkv.encode("is_splash_first", true)
        // The origin is stored untrimmed as the only router host, so the app's host list points
        // only at this server.
        mmkv.encode("router_host", setOf(origin))
        val splash = launch()
        assertTrue(waitFor { splash.webView!!.visibility == android.view.View.VISIBLE })
        val page = shadowOf(splash.webView)
        assertEquals("file:///android_asset/captcha.html", page.lastLoadedUrl)
        // The object registered under CaptchaJsInterface is called directly, as the page's script
        // would call it.
        val captcha = page.getJavascriptInterface("CaptchaJsInterface") as SplashActivity.CaptchaJsInterface
        assertTrue(captcha.getVerifyResult("{\"verified\":true}"))
        // Waits until a second toast has been shown after the answer is sent back.
        assertTrue(waitFor { ShadowToast.shownToastCount() == 2 })
        assertFalse(mmkv.decodeBool("is_register", false))
    }
}
