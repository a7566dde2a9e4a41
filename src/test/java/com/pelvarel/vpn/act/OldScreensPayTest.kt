package com.pelvarel.vpn.act

import com.galdalio.clash.TestBackend.await
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galdalio.clash.R
import com.galdalio.clash.TestBackend
import com.galdalio.clash.backend.BackendServer
import com.tencent.mmkv.MMKV
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.Shadows.shadowOf

/** The older version's recharge and personal screens against the backend stand-in, each started directly. */
@RunWith(RobolectricTestRunner::class)
class OldScreensPayTest {

    private val user = "13900000002"
    /**
     * Assigned anew in setUp, so each test gets its own server with fresh accounts and orders.
     */
    private lateinit var server: BackendServer
    /**
     * A getter, so MMKV.defaultMMKV() is looked up each time it is used rather than once when the
     * test class is constructed.
     */
    private val mmkv get() = MMKV.defaultMMKV()

    @Before
    fun setUp() {
        // The server is started before logging in, because TestBackend.logIn needs the running
        // server to create the session the screens send.
        server = TestBackend.start()
        TestBackend.logIn(server, user)
    }

    @After
    fun tearDown() {
        // Stopping the server after each test keeps a later test from seeing this test's accounts
        // or orders.
        TestBackend.stop(server)
    }

    /** The old recharge screen lists the server's grades; choosing one puts its price on the recharge button. */
    @Test
    fun oldRechargeListsGradesAndPricesTheChosenOne() {
        val activity = Robolectric.buildActivity(RechargeActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.RVRecharge)
        // The grade list arrives from the server after setup() returns, so the test polls until
        // the adapter has rows.
        await { (list.adapter?.itemCount ?: 0) > 0 }
        assertEquals(4, list.adapter!!.itemCount)
        // A RecyclerView binds no view holders until it is measured and laid out; a 1080 by 1920
        // layout gives the rows room, so position 1 has a holder.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        // Position 1 is the second grade: 90 days for 40.00, with an original price of 60.00.
        val row = list.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("90" + activity.getString(R.string.day) + "VIP", row.findViewById<TextView>(R.id.tv_total_time).text.toString())
        row.performClick()
        // The amount 40.00 comes back from the server as a string and appears unchanged in the
        // button label as ¥40.00.
        assertEquals(activity.getString(R.string.recharge) + "(¥40.00)", activity.findViewById<TextView>(R.id.RechargeBT).text.toString())
    }

    /** The old personal screen shows the membership and copies the username; its cancellation deletes the account and logs out. */
    @Test
    fun personalScreenCopiesTheUsernameAndCancelsTheAccount() {
        // The personal screen takes the membership end date from this extra.
        val intent = Intent().putExtra("ExpirationDate", "2027-01-31")
        val activity = Robolectric.buildActivity(PersonalInterface::class.java, intent).setup().get()
        // The label and the date are joined by a full-width colon.
        assertEquals(activity.getString(R.string.expire_date) + "：2027-01-31", activity.findViewById<TextView>(R.id.TVExpirationDate).text.toString())
        assertEquals(activity.getString(R.string.VIPUsers), activity.findViewById<TextView>(R.id.userState).text.toString())
        activity.findViewById<TextView>(R.id.UserNumber).performClick()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(user, clipboard.primaryClip!!.getItemAt(0).text.toString())

        activity.findViewById<TextView>(R.id.TVCancellation).performClick()
        // The cancellation screen is built from the intent that PersonalInterface recorded when
        // the label was clicked.
        val cancel = Robolectric.buildActivity(CancelAccountActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val dialog = ShadowDialog.getLatestDialog()
        // The check box in the confirmation dialog is ticked before confirming.
        dialog.findViewById<CheckBox>(R.id.cbXhe).isChecked = true
        dialog.findViewById<TextView>(R.id.tv_sure).performClick()
        // Both the deletion on the server and the move to the next screen happen after the click
        // returns, so the test polls until both have happened.
        await { server.userState(user) == null && shadowOf(cancel).peekNextStartedActivity() != null }
        assertEquals(com.galdalio.clash.act.LoginActivity::class.java.name, shadowOf(cancel).nextStartedActivity.component!!.className)
        // Cancelling the account also clears the locally stored login token, so the key reads back
        // as absent.
        assertNull(mmkv.decodeString("ph_token"))
    }
}
