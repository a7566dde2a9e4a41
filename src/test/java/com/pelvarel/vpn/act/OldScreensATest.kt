package com.pelvarel.vpn.act

import com.galdalio.clash.TestBackend.await
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.galdalio.clash.R
import com.galdalio.clash.TestBackend
import com.galdalio.clash.backend.BackendServer
import com.tencent.mmkv.MMKV
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The older version's screens (part a) against the backend stand-in, each started directly. */
@RunWith(RobolectricTestRunner::class)
class OldScreensATest {

    private val user = "13900000001"
    private lateinit var server: BackendServer
    private val mmkv get() = MMKV.defaultMMKV()

    @Before
    fun setUp() {
        server = TestBackend.start()
        TestBackend.logIn(server, user)
    }

    @After
    fun tearDown() {
        TestBackend.stop(server)
    }

    @Test
    fun shareLinkShowsTheAccountsShareInfoAndSharesIt() {
        val activity = Robolectric.buildActivity(ShareLinkActivity::class.java).setup().get()
        val shareBt = activity.findViewById<TextView>(R.id.ShareBt)
        await { shareBt.visibility == View.VISIBLE }
        val link = activity.findViewById<TextView>(R.id.TVLink).text.toString()
        assertTrue(link, link.contains("/share/"))
        assertTrue(activity.findViewById<TextView>(R.id.ShareContent).text.contains("invitation command"))
        shareBt.performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val sent = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(link))
    }

    @Test
    fun activityPageListsTheServersActivities() {
        val activity = Robolectric.buildActivity(ActivityPageActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.RVActivity)
        await { (list.adapter?.itemCount ?: 0) >= 3 && !activity.findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing }
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        val first = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Invite friends", first.findViewById<TextView>(R.id.tv_act_title).text.toString())
    }

    @Test
    fun installApplicationListsLauncherAppsAndStoresTheChosenOne() {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        val app = ApplicationInfo().apply { packageName = "org.example.mail"; name = "Mail" }
        pm.installPackage(PackageInfo().apply { packageName = app.packageName; applicationInfo = app })
        pm.addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = app.packageName; processName = app.packageName; name = "Main"; applicationInfo = app }
        })
        val activity = Robolectric.buildActivity(InstallApplicationActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.RvIcon)
        await { (list.adapter?.itemCount ?: 0) > 0 }
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        val pos = activity.iAAdapter.getChoose().indexOfFirst { it.packageName == "org.example.mail" }
        val row = list.findViewHolderForAdapterPosition(pos)!!.itemView
        row.findViewById<View>(R.id.clBox).performClick()
        assertTrue(mmkv.decodeString("appSettingInfo")!!.contains("org.example.mail"))
    }

    /** The old Google Play screen lists the grades; a grade's card payment opens Stripe's sheet, and every order stays unpaid. */
    @Test
    fun googlePayListsGradesAndItsPaymentsEndUnpaid() {
        val activity = Robolectric.buildActivity(GooglePayActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rv_recharge_list)
        await { (list.adapter?.itemCount ?: 0) == 4 }
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals(activity.getString(R.string.GooglePay), activity.findViewById<TextView>(R.id.tv_pay).text.toString())
        await { activity.baseLoading?.isShowing == false }
        // Google Play holds no product here: no billing flow starts
        activity.findViewById<View>(R.id.clPay).performClick()
        activity.findViewById<View>(R.id.StripePay).performClick()
        val sheet = shadowOf(activity).nextStartedActivity
        assertEquals("com.stripe.android.paymentsheet.PaymentSheetActivity", sheet.component!!.className)
        val orders = server.userState(user)!!["orders"] as Map<*, *>
        assertTrue(orders.size >= 2 && orders.values.all { it == false })
    }
}
