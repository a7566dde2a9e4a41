package com.galdalio.clash.act

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.galdalio.clash.R
import com.galdalio.clash.TestSigning
import com.galdalio.clash.app.MainApplication
import com.galdalio.clash.backend.BackendServer
import com.pelvarel.vpn.service.ClashManager
import com.tencent.mmkv.MMKV
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** The account jobs against the server stand-in: register, log in, change, reset, bind. */
@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {

    /**
     * The server is given the signing digest, which is why setUp installs the certificate before
     * creating it.
     */
    private lateinit var server: BackendServer
    private lateinit var signature: String

    @Before
    fun setUp() {
        signature = TestSigning.install()
        server = BackendServer(signature)
        // The trailing slash is trimmed from the origin the server returns before it is exported.
        System.setProperty("clash.api.origin", server.start().trimEnd('/'))
    }

    @After
    fun tearDown() {
        server.stop()
        // Clearing the property keeps a later test from reaching this stopped server.
        System.clearProperty("clash.api.origin")
    }

    /**
     * Each pass runs the main looper's queued work, such as LiveData posts and toasts. It then
     * sleeps so that background request threads can make progress. After 30 s the test fails.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /**
     * setup() takes the activity through create, start and resume. Without an intent, one aimed at
     * the class itself is used.
     */
    private fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent ?: Intent(RuntimeEnvironment.getApplication(), cls)).setup().get()

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun Activity.click(id: Int) = findViewById<android.view.View>(id).performClick()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The started activity's class name once the screen has moved on. */
    private fun Activity.waitForStart(): Intent {
        var next: Intent? = null
        waitUntil { next = shadowOf(this).nextStartedActivity; next != null }
        return next!!
    }

    /**
     * Before any toast has been shown, this returns "".
     */
    private fun latestToast(): String = ShadowToast.getTextOfLatestToast()?.toString().orEmpty()

    /** The app's own request keys, as the splash screen gets them from the engine. */
    private fun useAppKeys() {
        // Some tests call this before logging in or before touching the login screen; the register
        // and reset flows run without it.
        val manager = ClashManager(RuntimeEnvironment.getApplication())
        MainApplication.KEY2 = manager.getSS1(signature)
        MainApplication.IV2 = manager.getSS2(signature)
    }

    /** Logs in on the login screen; returns it once it has opened the main screen. */
    private fun logIn(account: String, password: String, intent: Intent? = null): LoginActivity {
        val login = launch(LoginActivity::class.java, intent)
        login.type(R.id.et_username, account)
        login.type(R.id.et_password, password)
        // Without the tick, the login screen only toasts ReadAgreement, as the empty-fields test
        // checks.
        login.findViewById<CheckBox>(R.id.cb_user_agreement).isChecked = true
        login.click(R.id.tv_login)
        assertEquals(NewMainActivity::class.java.name, login.waitForStart().component?.className)
        return login
    }

    /** Registers [account] with the code the stand-in sent; returns the intent that opens the login screen. */
    private fun register(account: String, password: String): Intent {
        val register = launch(RegisterActivity::class.java)
        register.type(R.id.et_username, account)
        register.click(R.id.tv_sms_code)
        waitUntil { server.lastSmsCode(account) != null }
        register.type(R.id.et_sms_code, server.lastSmsCode(account)!!)
        register.type(R.id.et_password, password)
        register.type(R.id.et_password_check, password)
        register.click(R.id.tv_register)
        return register.waitForStart()
    }

    @Test
    fun newUserRegistersWithSmsCodeAndLogsIn() {
        val toLogin = register("13800000001", "secret1")
        assertEquals(LoginActivity::class.java.name, toLogin.component?.className)
        // The intent that registration started is reused here, so the login screen opens with
        // whatever it carries.
        val login = logIn("13800000001", "secret1", toLogin)
        assertTrue(MMKV.defaultMMKV().decodeString("ph_token", "")!!.isNotEmpty())
        assertEquals("13800000001", MMKV.defaultMMKV().decodeString("remember_username"))
        assertTrue(login.isFinishing)
    }

    @Test
    fun changedPasswordLogsInAndTheOldOneNoLonger() {
        useAppKeys()
        server.createUser("13800000002", "secret1")
        logIn("13800000002", "secret1")
        val change = launch(ChangePwdActivity::class.java)
        change.type(R.id.et_original_password, "secret1")
        change.type(R.id.et_new_password, "secret2")
        change.click(R.id.tv_change)
        assertEquals(LoginActivity::class.java.name, change.waitForStart().component?.className)
        // This is stored after the password change so the assertion below can show that the next
        // login removes it.
        MMKV.defaultMMKV().encode("PROFILE_SUB_URL", "http://127.0.0.1/sub/old-token") // kept by the main screen
        logIn("13800000002", "secret2")
        assertEquals(null, MMKV.defaultMMKV().decodeString("PROFILE_SUB_URL"))
        // No username is typed here. The screen is expected to fill it from remember_username,
        // which the previous login stored.
        val old = launch(LoginActivity::class.java)
        old.type(R.id.et_password, "secret1")
        old.findViewById<CheckBox>(R.id.cb_user_agreement).isChecked = true
        old.click(R.id.tv_login)
        waitUntil { latestToast().startsWith("(1002)") }
    }

    @Test
    fun forgottenPasswordIsResetWithTheSmsCode() {
        register("13800000003", "secret1")
        // Set so the assertion after the reset can show that the login screen no longer offers
        // this old password.
        MMKV.defaultMMKV().encode("remember_password", "secret1") // as a remembered login leaves it
        val forget = launch(ForGetPwdActivity::class.java)
        // The reset screen fills the username from the account that has just been registered.
        assertEquals("13800000003", forget.text(R.id.et_username))
        forget.click(R.id.clSMStv)
        waitUntil { server.lastSmsCode("13800000003") != null }
        forget.type(R.id.et_sms_code, server.lastSmsCode("13800000003")!!)
        forget.type(R.id.et_password, "secret9")
        forget.type(R.id.et_password_check, "secret9")
        forget.click(R.id.tv_change_password)
        assertEquals(LoginActivity::class.java.name, forget.waitForStart().component?.className)
        assertEquals("", launch(LoginActivity::class.java).text(R.id.et_password))
        logIn("13800000003", "secret9")
    }

    @Test
    fun phoneIsBoundToTheAccountAndLogsIn() {
        useAppKeys()
        server.createUser("user@example.org", "secret1")
        logIn("user@example.org", "secret1")
        // The controller is kept so that recreate can stand in for a rotation.
        val screen = Robolectric.buildActivity(BandPhoneActivity::class.java).setup()
        screen.get().type(R.id.et_phone_number, "13800000004")
        screen.get().click(R.id.tv_sms_code)
        waitUntil { latestToast() == screen.get().getString(R.string.VerificationCodeSent) }
        val bind = screen.recreate().get() // rotated: the view model replays the code's answer
        bind.type(R.id.et_phone_number, "13800000004")
        bind.type(R.id.et_sms_code, server.lastSmsCode("13800000004")!!)
        bind.click(R.id.btn_band)
        val toLogin = bind.waitForStart()
        // The bound number travels in the bind_account extra, and the login screen shows it as the
        // username.
        assertEquals("13800000004", toLogin.getStringExtra("bind_account"))
        val login = launch(LoginActivity::class.java, toLogin)
        assertEquals("13800000004", login.text(R.id.et_username))
        logIn("13800000004", "secret1")
    }

    @Test
    fun registerAndResetRefuseMismatchedPasswordsEmptyFieldsAndWrongCodes() {
        val register = launch(RegisterActivity::class.java)
        register.click(R.id.tv_register)
        // With every field empty, the code check is the first to fail.
        assertEquals("验证码不能为空", latestToast())
        register.type(R.id.et_sms_code, "0000")
        register.type(R.id.et_username, "13800000005")
        register.type(R.id.et_password, "secret1")
        register.type(R.id.et_password_check, "secret2")
        register.click(R.id.tv_register)
        // Mismatched passwords are shown in the error TextView instead of a toast.
        assertEquals(register.getString(R.string.please_input_password_double_err), register.text(R.id.tv_password_error))
        register.click(R.id.tv_sms_code)
        waitUntil { server.lastSmsCode("13800000005") != null }
        register.type(R.id.et_password_check, "secret1")
        register.click(R.id.tv_register)
        waitUntil { latestToast().startsWith("注册失败:(1004)") }

        val forget = launch(ForGetPwdActivity::class.java)
        forget.type(R.id.et_username, "13800000005")
        forget.type(R.id.et_sms_code, "1234")
        forget.type(R.id.et_password, "secret1")
        forget.type(R.id.et_password_check, "secret2")
        forget.click(R.id.tv_change_password)
        // The reset screen reports mismatched passwords as a toast before any request is made.
        assertEquals(forget.getString(R.string.checkPsw), latestToast())
        forget.type(R.id.et_password_check, "")
        forget.click(R.id.tv_change_password)
        assertEquals(forget.getString(R.string.enterConfirmation) + forget.getString(R.string.password), latestToast())
        // Two taps in a row must run only one countdown.
        forget.click(R.id.clSMStv)
        forget.click(R.id.clSMStv)
        Thread.sleep(2500) // one countdown ticks at most 3 times by now, two would have counted 6
        // The message argument shows the actual counter value when the check fails.
        assertTrue(forget.sms_timer_num.toString(), forget.sms_timer_num >= 56)
    }

    @Test
    fun loginAndChangeRefuseEmptyFieldsAndWrongPasswords() {
        useAppKeys()
        server.createUser("13800000006", "secret1")
        val login = launch(LoginActivity::class.java)
        login.type(R.id.et_username, "")
        login.click(R.id.tv_login)
        // An empty username is reported in the error TextView.
        assertEquals(login.getString(R.string.please_input_username), login.text(R.id.tv_username_error))
        login.type(R.id.et_username, "13800000006")
        login.type(R.id.et_password, "secret1")
        login.findViewById<CheckBox>(R.id.cb_user_agreement).isChecked = false
        login.click(R.id.tv_login)
        assertEquals(login.getString(R.string.ReadAgreement), latestToast())
        login.type(R.id.et_password, "wrong-password")
        login.findViewById<CheckBox>(R.id.cb_user_agreement).isChecked = true
        login.click(R.id.tv_login)
        waitUntil { latestToast() == "(1002)wrong password" }

        logIn("13800000006", "secret1")
        val change = launch(ChangePwdActivity::class.java)
        change.type(R.id.et_original_password, "secret1")
        change.type(R.id.et_new_password, "secret1")
        change.click(R.id.tv_change)
        // Equal old and new passwords are refused on the screen itself, with PasswordSame.
        assertEquals(change.getString(R.string.PasswordSame), latestToast())
        change.type(R.id.et_original_password, "not-the-password")
        change.type(R.id.et_new_password, "secret3")
        change.click(R.id.tv_change)
        waitUntil { latestToast().startsWith(change.getString(R.string.PasswordModificationFailed)) }
        // A repeated failing click must add exactly one toast, so the failure is reported once per
        // click.
        val shown = ShadowToast.shownToastCount()
        change.click(R.id.tv_change)
        waitUntil { ShadowToast.shownToastCount() > shown }
        assertEquals(shown + 1, ShadowToast.shownToastCount())
    }

    /** With no host answering, a failed login offers to close or restart the app. */
    @Test
    fun loginWithNoHostOffersARestart() {
        useAppKeys()
        val login = launch(LoginActivity::class.java)
        // The server is stopped only after launch, so the screen opens normally but its login
        // request finds no host.
        server.stop()
        login.type(R.id.et_username, "13800000007")
        login.type(R.id.et_password, "secret1")
        login.findViewById<CheckBox>(R.id.cb_user_agreement).isChecked = true
        login.click(R.id.tv_login)
        // The restart offer is recognised by its tvClose view.
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.tvClose) != null }
    }

    /** Login offers an update (without notes: the local text); a failed download can be tried again. */
    @Test
    fun loginOffersAnUpdateAndRetriesAFailedDownload() {
        useAppKeys()
        // A non-forced release without notes makes the dialog fall back to the local NewVersion
        // text.
        server.releaseVersion(1065, force = false, notes = false)
        val login = launch(LoginActivity::class.java)
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.tv_content) != null }
        val update = ShadowDialog.getLatestDialog()
        assertEquals(login.getString(R.string.NewVersion), update.findViewById<TextView>(R.id.tv_content).text.toString())
        // With the server gone, the download fails. Each failure is counted by its "down error"
        // log line.
        server.stop()
        fun failures() = ShadowLog.getLogs().count { "down error" in it.msg }
        update.findViewById<android.view.View>(R.id.but_update).performClick()
        waitUntil { failures() == 1 }
        // A second failure after another click shows the button still retries after a failed
        // download.
        update.findViewById<android.view.View>(R.id.but_update).performClick()
        waitUntil { failures() == 2 }
    }

    @Test
    fun agreementLinksAndMineInfoOpenTheirScreens() {
        val login = launch(LoginActivity::class.java)
        val agreement = login.findViewById<CheckBox>(R.id.cb_user_agreement).text as Spanned
        // The agreement text carries clickable spans; the assertions show the first opens the
        // privacy agreement and the second the user agreement.
        val links = agreement.getSpans(0, agreement.length, ClickableSpan::class.java)
        links[0].onClick(login.findViewById(R.id.cb_user_agreement))
        assertEquals("privacy_agreement", login.waitForStart().getStringExtra("agreement"))
        links[1].onClick(login.findViewById(R.id.cb_user_agreement))
        assertEquals("user_agreement", login.waitForStart().getStringExtra("agreement"))

        val mine = launch(MineInfoActivity::class.java)
        mine.click(R.id.clChanPsw)
        assertEquals(ChangePwdActivity::class.java.name, mine.waitForStart().component?.className)
        mine.click(R.id.clFowdPsw)
        assertEquals(ForGetPwdActivity::class.java.name, mine.waitForStart().component?.className)
        // tvChange is the switch-account row, which is expected to end on the login screen.
        mine.click(R.id.tvChange)
        assertEquals(LoginActivity::class.java.name, mine.waitForStart().component?.className)
    }
}
