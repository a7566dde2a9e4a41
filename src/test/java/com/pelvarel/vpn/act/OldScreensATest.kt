/*
 * Runs older screens against a BackendServer, with one user logged in through TestBackend before
 * each test. It covers the share page, the activity list and its load-more paging, the
 * launcher-app picker that stores choices in MMKV, and the Google Play recharge page. Most tests
 * build the activity, wait with await until asynchronous loading settles, and force a layout on a
 * RecyclerView so view holders exist. They then click rows and check started intents, MMKV values
 * or the server's user state.
 */
package com.pelvarel.vpn.act

import com.galdalio.clash.TestBackend.await
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.galdalio.clash.R
import com.galdalio.clash.TestBackend
import com.galdalio.clash.backend.BackendServer
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.ActivityList
import com.galdalio.clash.net.http.entity.ActivityPage
import com.galdalio.clash.net.http.entity.Activity_
import com.galdalio.clash.net.http.entity.GetActivityRsp
import com.chad.library.adapter.base.loadmore.LoadMoreStatus
import com.pelvarel.vpn.view.adapter.GetActivityAdapter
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

/** The older version's screens against the backend stand-in, each started directly. */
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
        // The share button turning visible marks the share info as loaded, so the link is read
        // only after that.
        await { shareBt.visibility == View.VISIBLE }
        val link = activity.findViewById<TextView>(R.id.TVLink).text.toString()
        assertTrue(link, link.contains("/share/"))
        assertTrue(activity.findViewById<TextView>(R.id.ShareContent).text.contains("invitation command"))
        shareBt.performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the real send intent in EXTRA_INTENT, and that intent's text must end
        // with the displayed link.
        val sent = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(link))
    }

    @Test
    fun activityPageListsTheServersActivities() {
        val activity = Robolectric.buildActivity(ActivityPageActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.RVActivity)
        // Waits for at least three items and for the swipe refresh to stop, so the list is not
        // read mid-refresh.
        await { (list.adapter?.itemCount ?: 0) >= 3 && !activity.findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing }
        // Measuring and laying out in a fixed 1080 by 1920 box makes the RecyclerView bind view
        // holders. Without it, findViewHolderForAdapterPosition gives null.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        val first = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Invite friends", first.findViewById<TextView>(R.id.tv_act_title).text.toString())
    }

    /** A later page that comes back empty after a full page of five ends the list's load-more. */
    @Test
    fun activityPageEndsLoadMoreOnAnEmptyLaterPage() {
        // The activity is only created, not started or resumed. The pages below are passed
        // straight to httpSuccess instead of coming from the server.
        val activity = Robolectric.buildActivity(ActivityPageActivity::class.java).create().get()
        // page(n) builds a successful GetActivity response holding n activities titled a0, a1 and
        // so on.
        fun page(n: Int) = HttpStatus.Success(HttpReqType.GetActivity,
            GetActivityRsp(200, "ok", ActivityPage(ActivityList(List(n) { Activity_(title = "a$it") }))))
        // A full first page of five is followed by an empty one, which must move load-more to End.
        activity.httpSuccess(page(5))
        activity.httpSuccess(page(0))
        val adapter = activity.findViewById<RecyclerView>(R.id.RVActivity).adapter as GetActivityAdapter
        assertEquals(LoadMoreStatus.End, adapter.loadMoreModule.loadMoreStatus)
    }

    /** Mail has two launcher entries, one in its own process: both are stored under its package, and unchoosing both keeps the other app. */
    @Test
    fun installApplicationListsLauncherAppsAndStoresTheChosenOne() {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        // install registers a package and adds one launcher ResolveInfo per process name. Mail,
        // with two process names, therefore appears as two rows.
        fun install(pkg: String, vararg processes: String) {
            val app = ApplicationInfo().apply { packageName = pkg; name = pkg.substringAfterLast('.') }
            pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = app })
            for (process in processes) pm.addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ResolveInfo().apply {
                activityInfo = ActivityInfo().apply { packageName = pkg; processName = process; name = process; applicationInfo = app }
            })
        }
        install("org.example.mail", "org.example.mail:ui", "org.example.mail")
        install("org.example.notes", "org.example.notes")
        val controller = Robolectric.buildActivity(InstallApplicationActivity::class.java).setup()
        val activity = controller.get()
        val list = activity.findViewById<RecyclerView>(R.id.RvIcon)
        // tap waits for rows and lays out the list. It then clicks the box on the first row for
        // the package, or on its last row when last is true.
        fun tap(pkg: String, last: Boolean = false) {
            await { (list.adapter?.itemCount ?: 0) > 0 }
            list.measure(0, 0); list.layout(0, 0, 1080, 1920)
            val rows = activity.iAAdapter.getChoose()
            val pos = if (last) rows.indexOfLast { it.packageName == pkg } else rows.indexOfFirst { it.packageName == pkg }
            list.findViewHolderForAdapterPosition(pos)!!.itemView.findViewById<View>(R.id.clBox).performClick()
        }
        tap("org.example.notes")
        tap("org.example.mail")
        // Choosing mail stores its quoted package name in the appSettingInfo string.
        assertTrue(mmkv.decodeString("appSettingInfo")!!.contains("\"org.example.mail\""))
        // After a pause and resume, both mail rows must show as chosen, since they share one
        // package.
        controller.pause().resume()
        await { activity.iAAdapter.getChoose().count { it.isChoose && it.packageName == "org.example.mail" } == 2 }
        // Unchoosing both mail rows must leave notes still stored.
        tap("org.example.mail")
        tap("org.example.mail", last = true)
        assertTrue(mmkv.decodeString("appSettingInfo")!!.contains("org.example.notes"))
    }

    /** The old Google Play screen lists the grades; a grade's card payment opens Stripe's sheet, and every order stays unpaid. */
    @Test
    fun googlePayListsGradesAndItsPaymentsEndUnpaid() {
        val activity = Robolectric.buildActivity(GooglePayActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rv_recharge_list)
        // Four grades must arrive before row 1 is tapped.
        await { (list.adapter?.itemCount ?: 0) == 4 }
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals(activity.getString(R.string.GooglePay), activity.findViewById<TextView>(R.id.tv_pay).text.toString())
        // Waits for the loading dialog to close before either payment button is tapped.
        await { activity.baseLoading?.isShowing == false }
        // Google Play holds no product here: no billing flow starts
        activity.findViewById<View>(R.id.clPay).performClick()
        activity.findViewById<View>(R.id.StripePay).performClick()
        val sheet = shadowOf(activity).nextStartedActivity
        assertEquals("com.stripe.android.paymentsheet.PaymentSheetActivity", sheet.component!!.className)
        // The server keeps each order with a paid flag. At least two orders must exist, and every
        // flag is false.
        val orders = server.userState(user)!!["orders"] as Map<*, *>
        assertTrue(orders.size >= 2 && orders.values.all { it == false })
    }
}
