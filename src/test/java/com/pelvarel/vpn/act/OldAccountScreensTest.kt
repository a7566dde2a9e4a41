/*
 * Exercises the old login, registration, forgotten-password and change-password activities, each
 * built directly with Robolectric, against a BackendServer started through TestBackend. Small
 * Activity extensions type text, click views by id, and return the next started activity once one
 * is queued. oldLogIn chains these to reach the main screen, and later tests build on the session
 * it leaves in MMKV. Results are read from MMKV keys, the server's user state and toast counts.
 */
package com.pelvarel.vpn.act

import com.galdalio.clash.TestBackend.await
import android.app.Activity
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import com.galdalio.clash.R
import com.galdalio.clash.TestBackend
import com.galdalio.clash.act.BandphoneAtyVM
import com.galdalio.clash.act.NewMainActivity
import com.galdalio.clash.app.MainApplication
import com.galdalio.clash.backend.BackendServer
import com.tencent.mmkv.MMKV
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The older version's account screens against the backend stand-in, each started directly. */
@RunWith(RobolectricTestRunner::class)
class OldAccountScreensTest {

    private lateinit var server: BackendServer
    /**
     * This is a getter, so each use fetches the default MMKV instance again rather than keeping
     * one.
     */
    private val mmkv get() = MMKV.defaultMMKV()

    @Before
    fun setUp() {
        server = TestBackend.start()
    }

    @After
    fun tearDown() {
        TestBackend.stop(server)
    }

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    /** The name of the activity [this] starts next. */
    private fun Activity.nextStarted(): String? {
        // await blocks until some start is queued. Peeking leaves it in place for
        // nextStartedActivity to take.
        await { shadowOf(this).peekNextStartedActivity() != null }
        // Null when the started intent names no explicit component.
        return shadowOf(this).nextStartedActivity.component?.className
    }

    /** Logs [account] in on the old login screen; returns once it has opened the main screen. */
    private fun oldLogIn(account: String, password: String) {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.type(R.id.LoginUsername, account)
        login.type(R.id.et_password, password)
        // The user-agreement box is ticked before the login tap.
        login.findViewById<CheckBox>(R.id.cb_user_agreement).isChecked = true
        login.click(R.id.TVLogin)
        assertEquals(NewMainActivity::class.java.name, login.nextStarted())
    }

    @Test
    fun oldLoginStoresTheSessionAndOpensTheMainScreen() {
        server.createUser("13900000011", "secret1")
        oldLogIn("13900000011", "secret1")
        assertTrue(mmkv.decodeString("ph_token", "")!!.isNotEmpty())
        assertEquals("13900000011", mmkv.decodeString("remember_username"))
        assertNotNull(MainApplication.getUserInfo())
    }

    @Test
    fun oldRegisterRegistersTheDeviceAccountAndOpensTheOldLogin() {
        val register = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        register.type(R.id.et_username, "olddevice1")
        register.type(R.id.et_password, "secret1")
        register.type(R.id.et_password_check, "secret1")
        register.click(R.id.tv_register)
        assertEquals(LoginActivity::class.java.name, register.nextStarted())
        assertNotNull(server.userState("olddevice1"))
        assertEquals("olddevice1", mmkv.decodeString("remember_username"))
    }

    @Test
    fun oldForgetPasswordResetsItWithTheSmsCode() {
        val phone = "13900000012"
        server.createUser(phone, "secret1")
        oldLogIn(phone, "secret1")
        // Before the reset, the phone is bound to the account through the view model. It requests
        // a code, waits until the server has recorded one, and then sends it with the ph_token
        // stored by the login.
        BandphoneAtyVM().run {
            getSMSCode(phone)
            await { server.lastSmsCode(phone) != null }
            bandPhone(mutableMapOf("phoneNumber" to phone, "vpnAccount" to phone,
                "SMSCode" to server.lastSmsCode(phone)!!, "phToken" to mmkv.decodeString("ph_token")!!))
        }
        // Binding runs asynchronously, so the test waits until the server's user record shows the
        // phone before opening the forgotten-password screen.
        await { server.userState(phone)!!["phone"] == phone }
        val controller = Robolectric.buildActivity(ForGetPwdActivity::class.java).setup()
        val forget = controller.get()
        forget.type(R.id.et_username, phone)
        forget.click(R.id.send_sms_tv)
        await { server.lastSmsCode(phone) != null }
        // The code typed is whatever the server last recorded for this phone.
        forget.type(R.id.et_sms_code, server.lastSmsCode(phone)!!)
        forget.type(R.id.et_password, "secret2")
        forget.type(R.id.et_password_check, "secret2")
        forget.click(R.id.tv_change_password)
        // The screen finishing is the only sign of success checked here. Destroying the controller
        // afterwards ends its lifecycle.
        await { forget.isFinishing }
        controller.destroy()
    }

    @Test
    fun oldChangePasswordChangesItAndDropsTheRememberedOne() {
        server.createUser("13900000013", "secret1")
        oldLogIn("13900000013", "secret1")
        mmkv.encode("remember_password", "secret1")
        val change = Robolectric.buildActivity(ChangePwdActivity::class.java).setup().get()
        // The toast count is taken first, so the wrong old password can be seen producing exactly
        // one new toast.
        val toasts = ShadowToast.shownToastCount()
        change.type(R.id.etOldPsw, "wrong1")
        change.type(R.id.EtNewPsw, "secret2")
        change.type(R.id.EtNewPswAny, "secret2")
        change.click(R.id.TVChangeConfirm)
        await { ShadowToast.shownToastCount() == toasts + 1 }
        // a second tap after the failed one is answered once
        change.type(R.id.etOldPsw, "secret1")
        change.click(R.id.TVChangeConfirm)
        // Success shows as the remembered password being removed from MMKV. A total of two new
        // toasts means the second tap gave exactly one more.
        await { mmkv.decodeString("remember_password") == null }
        assertEquals(toasts + 2, ShadowToast.shownToastCount())
    }
}
