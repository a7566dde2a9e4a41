/*
 * Drives the customer-service screen against a local BackendServer whose origin reaches the app
 * through the clash.api.origin system property. Each test opens the activity and pumps the main
 * looper until the activity starts another one or a timeout passes. It then checks the VIEW
 * intent's URL, the host kept in MMKV under kefu_host, and whether the screen finished.
 */
package com.galdalio.clash.webview

import android.content.Intent
import android.os.Looper
import com.galdalio.clash.TestSigning
import com.galdalio.clash.backend.BackendServer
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
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CustomerServiceTest {
    private lateinit var server: BackendServer
    private lateinit var base: String

    @Before
    fun setUp() {
        server = BackendServer(TestSigning.install())
        base = server.start()
        // The base ends in a slash, which the expected URLs rely on in "${base}kefu/". The
        // property gets the origin without it.
        System.setProperty("clash.api.origin", base.trimEnd('/'))
        // The account name holds a space so the tests can see it form-encoded as a plus sign in
        // app_account.
        MMKV.defaultMMKV().encode("remember_username", "user one")
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("clash.api.origin")
    }

    private fun openAndWait(waitMs: Long = 10_000): Pair<CustomerServiceWebView, Intent?> {
        val activity = Robolectric.buildActivity(CustomerServiceWebView::class.java).setup().get()
        val until = System.currentTimeMillis() + waitMs
        // Peeking leaves the started intent queued for the read on return. After waitMs the loop
        // gives up, and the returned intent is null.
        while (shadowOf(activity).peekNextStartedActivity() == null && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        return activity to shadowOf(activity).nextStartedActivity
    }

    /** The customer-service URL comes from the server, is kept, and opens with the account name. */
    @Test
    fun opensCustomerServiceWithTheAccount() {
        val (activity, view) = openAndWait()
        assertEquals(Intent.ACTION_VIEW, view!!.action)
        assertEquals("${base}kefu/&app_account=user+one", view.dataString)
        assertEquals("${base}kefu/", MMKV.defaultMMKV().decodeString("kefu_host"))
        assertTrue(activity.isFinishing)
    }

    /** Without an answer from the server the kept host is used; with none kept nothing opens. */
    @Test
    fun withoutACustomerServiceHost() {
        // Stopping the server first makes the host request fail, so only the kept value can be
        // opened.
        server.stop()
        MMKV.defaultMMKV().encode("kefu_host", "https://help.example/chat?site=1")
        val (_, kept) = openAndWait()
        assertEquals("https://help.example/chat?site=1&app_account=user+one", kept!!.dataString)

        MMKV.defaultMMKV().removeValueForKey("kefu_host")
        // A shorter wait is enough here, since no activity is expected to start.
        val (activity, none) = openAndWait(2_000)
        assertNull(none)
        assertFalse(activity.isFinishing)
    }
}
