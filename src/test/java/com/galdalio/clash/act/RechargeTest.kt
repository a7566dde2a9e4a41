/*
 * Tests the membership recharge screens and pay pages against a local BackendServer, with the
 * fixed user logged in before each test. UI tests build activities with Robolectric and poll with
 * TestBackend.await while network calls finish; view-model tests use TestBackend.response to run
 * one request and get its typed reply. Server helpers such as setOrderPaid, expireTokens and
 * userState let a test change or inspect orders and tokens without a real payment.
 */
package com.galdalio.clash.act

import com.galdalio.clash.TestBackend.await
import com.galdalio.clash.TestBackend.response
import android.content.Intent
import android.content.pm.PackageInfo
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galdalio.clash.R
import com.galdalio.clash.TestBackend
import com.galdalio.clash.failLoad
import com.galdalio.clash.backend.BackendServer
import com.galdalio.clash.fragment.recharge.RechargeViewModel
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.entity.PayRsp
import com.galdalio.clash.net.http.entity.RechargeInfoRsp
import com.galdalio.clash.webview.BZYWebViewActivity
import com.galdalio.clash.webview.BZYWebViewNormal
import com.galdalio.clash.webview.BZYWebViewOther
import com.galdalio.clash.webview.BZYWebViewOtherBiLai
import com.chad.library.adapter.base.loadmore.LoadMoreStatus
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Recharge and payment against the backend stand-in: grades, channels, unpaid orders, records, pay status. */
@RunWith(RobolectricTestRunner::class)
class RechargeTest {

    private val user = "13900000000"
    private lateinit var server: BackendServer
    /**
     * A getter, so each access fetches the default MMKV instance at call time.
     */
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

    private fun lastToast() = ShadowToast.getTextOfLatestToast()

    /** The row of the channel dialog whose payModel group is at [position]. */
    private fun channelRow(position: Int): View {
        // Measured at exactly 800 px wide and at most 1200 px high, then laid out at that size, so
        // the dialog's rows get view holders although the dialog window is never drawn.
        val rv = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rvPay)
        rv.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.AT_MOST))
        rv.layout(0, 0, 800, rv.measuredHeight)
        return rv.findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun gradesChannelsAndAnUnpaidOrder() {
        val activity = Robolectric.buildActivity(MemberRechargeActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rvRechargeList)
        await { (list.adapter?.itemCount ?: 0) > 0 }
        // The server is expected to offer four grades.
        assertEquals(4, list.adapter!!.itemCount)
        // the first grade is chosen as the list is shown: the pay button names its price
        await { activity.findViewById<TextView>(R.id.tvPay).text.contains("￥") }

        activity.findViewById<View>(R.id.tvPay).performClick()
        await { ShadowDialog.getLatestDialog()?.findViewById<RecyclerView>(R.id.rvPay) != null }
        // Opening the channel dialog has already created one order on the server; userState
        // exposes orders as a map from order number to paid flag.
        assertEquals(1, server.userState(user)!!["orders"].let { (it as Map<*, *>).size })

        // a card channel needs the Alipay app, which this device lacks: the dialog stays
        channelRow(2).findViewById<View>(R.id.ivQuickPayment).performClick()
        assertEquals(activity.getString(R.string.AlipayNotInstalled), lastToast())

        // the web channel opens the order's pay page; the order stays unpaid
        channelRow(1).findViewById<View>(R.id.ivQPWechatPay).performClick()
        await { shadowOf(activity).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val page = shadowOf(activity).nextStartedActivity.data.toString()
        // The order number is the last path segment of the pay URL, and the assert then requires
        // the path to end in pay/ followed by that number.
        val outTradeNo = page.substringAfterLast('/')
        assertTrue(page, page.endsWith("pay/$outTradeNo"))
        assertEquals(false, (server.userState(user)!!["orders"] as Map<*, *>)[outTradeNo])

        // with the Alipay app the card channel's client secret opens its pay page, and the loading ends
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.eg.android.AlipayGphone" })
        activity.findViewById<View>(R.id.tvPay).performClick()
        // Waits for a dialog that is showing, since the latest dialog can still be the earlier,
        // closed one.
        await { ShadowDialog.getLatestDialog()?.let { it.isShowing && it.findViewById<RecyclerView>(R.id.rvPay) != null } == true }
        channelRow(2).findViewById<View>(R.id.ivQuickPayment).performClick()
        await { shadowOf(activity).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        // The page that opens has to carry an s parameter starting with pi_.
        assertTrue(shadowOf(activity).nextStartedActivity.data.toString().contains("/iiii.html?s=pi_"))
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        activity.findViewById<View>(R.id.tvRechargeRecord).performClick()
        assertEquals(ExpensesRecordActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // an order the server cannot be reached for ends its loading dialog
        server.stop()
        activity.findViewById<View>(R.id.tvPay).performClick()
        await { lastToast() == activity.getString(R.string.DataPayNumber) }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    /** Pay pages take no plain-http content into a secure page; a failed image or script leaves the page opened. */
    @Test
    fun payPagesKeepToTheirPage() {
        val app = RuntimeEnvironment.getApplication()
        // Each of the three pay page activities has to refuse mixed content.
        for (cls in listOf(BZYWebViewOther::class.java, BZYWebViewOtherBiLai::class.java, BZYWebViewNormal::class.java)) {
            val intent = Intent(app, cls).putExtra("payUrl", "https://pay.example/o").putExtra("url", "https://pay.example/o")
            val web = Robolectric.buildActivity(cls, intent).setup().get().findViewById<WebView>(R.id.webView)
            assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.settings.mixedContentMode)
        }
        // With a router host stored, a failed main-frame load moves the page to that host; a
        // failed subresource does not.
        mmkv.encode("router_host", setOf("https://other.example"))
        val intent = Intent(app, BZYWebViewNormal::class.java).putExtra("url", "https://pay.example/o")
        val web = Robolectric.buildActivity(BZYWebViewNormal::class.java, intent).setup().get().findViewById<WebView>(R.id.webView)
        // An error on an image subresource has to leave the last loaded URL on the order page.
        shadowOf(web).webViewClient.failLoad(web, "https://pay.example/x.png", mainFrame = false)
        assertEquals("https://pay.example/o", shadowOf(web).lastLoadedUrl)
        shadowOf(web).webViewClient.failLoad(web, "https://pay.example/o", mainFrame = true)
        // A main-frame error loads the page again from the router host.
        assertTrue(shadowOf(web).lastLoadedUrl.startsWith("https://other.example/"))
    }

    @Test
    fun expiredLoginOnTheRechargeScreenLogsOut() {
        // expireTokens invalidates the user's tokens on the server, so the recharge screen's first
        // request gets an expired-login reply.
        server.expireTokens(user)
        val activity = Robolectric.buildActivity(MemberRechargeActivity::class.java).setup().get()
        await { activity.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The logout clears the stored ph_token.
        assertNull(mmkv.decodeString("ph_token"))
    }

    @Test
    fun expensesRecordPagesThroughPaidOrders() {
        val vm = RechargeViewModel()
        val info = response(vm, HttpReqType.GET_RECHARGE_INFO) {
            vm.getPhRechargeInfo(user, mmkv.decodeString("ph_token")!!, mmkv.decodeString("user_id")!!)
        } as RechargeInfoRsp
        // Six paid orders, one more than a page holds, so a second page is needed.
        repeat(6) {
            val order = response(vm, HttpReqType.PAY) { vm.pay("1", info.data!!.grade!!.first(), "pointCard") } as PayRsp
            assertTrue(server.setOrderPaid(order.data!!.outTradeNo!!))
        }
        val activity = Robolectric.buildActivity(ExpensesRecordActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rvExpensesRecord)
        // a page is five records; the sixth comes with the next page
        await { (list.adapter?.itemCount ?: 0) >= 5 }
        val adapter = list.adapter as com.galdalio.clash.view.adapter.ExpensesRecordAdapter
        assertEquals(5, adapter.data.size)
        // Triggers the adapter's load-more; page two brings the one remaining record, after which
        // the status must be End.
        adapter.loadMoreModule.loadMoreToLoading()
        await { adapter.data.size == 6 }
        assertEquals(LoadMoreStatus.End, adapter.loadMoreModule.loadMoreStatus)
    }

    @Test
    fun weChatPayStatusPollingEndsWhenPaidOrOutOfTries() {
        val vm = RechargeViewModel()
        val info = response(vm, HttpReqType.GET_RECHARGE_INFO) {
            vm.getPhRechargeInfo(user, mmkv.decodeString("ph_token")!!, mmkv.decodeString("user_id")!!)
        } as RechargeInfoRsp
        // Places a new order, opens the web pay activity with pay type 2 and the order's pay URL,
        // and feeds the page a redirect to the pay app's scheme, which starts the status polling.
        fun payPage(): Pair<BZYWebViewActivity, String> {
            val order = response(vm, HttpReqType.PAY) { vm.pay("1", info.data!!.grade!!.first(), "pointCard") } as PayRsp
            val no = order.data!!.outTradeNo!!
            val intent = Intent(RuntimeEnvironment.getApplication(), BZYWebViewActivity::class.java)
                .putExtra("pay_type", "2").putExtra("wx_pay_outTradeNo", no).putExtra("wx_pay_url", order.data!!.payUrl)
            val activity = Robolectric.buildActivity(BZYWebViewActivity::class.java, intent).setup().get()
            val web = activity.findViewById<WebView>(R.id.webView)
            shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "weixin://wap/pay?prepay=$no")
            return activity to no
        }

        val (unpaid, _) = payPage()
        // With two tries left on an unpaid order, the count runs down to zero and the activity
        // stays open.
        unpaid.wxPayCheckStatusCount = 2
        await { unpaid.wxPayCheckStatusCount == 0 }
        assertFalse(unpaid.isFinishing)

        val (paid, no) = payPage()
        // Once the order is marked paid on the server, the next poll finishes the activity with
        // WX_PAY_SUCCESS.
        server.setOrderPaid(no)
        await { paid.isFinishing }
        assertEquals(BZYWebViewActivity.WX_PAY_SUCCESS, shadowOf(paid).resultCode)
    }
}
