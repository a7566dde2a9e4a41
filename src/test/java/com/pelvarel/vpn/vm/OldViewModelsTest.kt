package com.pelvarel.vpn.vm

import android.graphics.Color
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galdalio.clash.TestBackend
import com.galdalio.clash.entity.ClashNodebBean
import com.galdalio.clash.listener.AsyncCallBackListener
import com.pelvarel.vpn.R
import com.pelvarel.vpn.fragment.AccelerateViewModel
import com.pelvarel.vpn.view.adapter.NodeListAdapter
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.Job
import okhttp3.Response
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The older version's view models and node list, without their screens. */
@RunWith(RobolectricTestRunner::class)
class OldViewModelsTest {

    /** The heartbeat can be started again after it was stopped. */
    @Test
    fun heartbeatRestartsAfterStop() {
        // The test has no assertion: it passes as long as none of the start or stop calls throws.
        val vm = MainAtyVM()
        vm.startHeartBeat()
        vm.stopHeartBeat()
        vm.startHeartBeat()
        vm.stopHeartBeat()
    }

    /** Both getHost overloads store the decrypted hosts; an unknown subscription is reported as failed. */
    @Test
    fun hostsAreDecryptedAndAFailedSubscriptionIsReported() {
        // Only this test needs the server, so it is started here and stopped in the finally block,
        // even when an assertion fails.
        val server = TestBackend.start()
        try {
            // This is the origin that the test backend points the app at, without a trailing
            // slash.
            val origin = System.getProperty("clash.api.origin")
            SplashAtyVM().getHost { Job() }
            // The host list is fetched and stored asynchronously, so the test polls MMKV until the
            // set appears.
            TestBackend.await { MMKV.defaultMMKV().decodeStringSet("router_host", null) != null }
            assertTrue(MMKV.defaultMMKV().decodeStringSet("router_host", null)!!.contains("$origin/"))

            var failure: Response? = null
            AccelerateViewModel().get_Node_Other("$origin/sub/unknown", object : AsyncCallBackListener {
                override fun suc(nodes: MutableList<ClashNodebBean>) {}
                override fun failed(response: Response) { failure = response }
            })
            // This is asserted without waiting, so the test expects failed to have run by the time
            // get_Node_Other returns.
            assertEquals(403, failure?.code)
        } finally {
            TestBackend.stop(server)
        }
    }

    /** A timed-out node stays yellow (99 to 300 ms) however often its row is bound. */
    @Test
    fun timedOutNodeKeepsItsRangeOnRebind() {
        val app = RuntimeEnvironment.getApplication()
        val adapter = NodeListAdapter(R.layout.node_list_item_layout)
        val list = RecyclerView(app).apply { layoutManager = LinearLayoutManager(app); this.adapter = adapter }
        // A delay of 65535 is the value the row treats as timed out.
        adapter.setList(listOf(ClashNodebBean(name = "日本 1", delay = 65535)))
        // The holder is created and bound directly, so no layout pass is needed.
        val holder = adapter.onCreateViewHolder(list, adapter.getItemViewType(0))
        // The row is bound twice, and the value shown after the second bind must still fall in the
        // range.
        repeat(2) { adapter.onBindViewHolder(holder, 0) }
        val ping = holder.getView<TextView>(R.id.tv_ping_time)
        assertEquals(Color.YELLOW, ping.currentTextColor)
        // The shown text is passed as the failure message; the " ms" suffix is removed before the
        // number is parsed.
        assertTrue(ping.text.toString(), ping.text.removeSuffix(" ms").toString().toInt() in 99..300)
    }
}
