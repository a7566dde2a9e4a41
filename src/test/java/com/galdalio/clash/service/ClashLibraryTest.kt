/*
 * Runs the VPN core under Robolectric against a local HTTP server that serves a Clash
 * subscription. A receiver records the node-list, started and stopped broadcasts in order, and the
 * tests assert on that sequence. One test takes a profile through ProfileManager from commit to
 * update, delete and a failed fetch. Another starts ClashService, switches global mode and the
 * selector through IClashManager, and stops it, while the last compares the keys ClashManager
 * derives. ShadowTunBuilder lets a tun be established on the host machine.
 */
package com.galdalio.clash.service

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import androidx.core.content.ContextCompat
import com.galdalio.clash.util.startClashService
import com.galdalio.clash.util.stopClashService
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.pelvarel.vpn.common.constants.Intents
import com.pelvarel.vpn.core.Clash
import com.pelvarel.vpn.core.bridge.Bridge
import com.pelvarel.vpn.core.model.FetchStatus
import com.pelvarel.vpn.core.model.TunnelState
import com.pelvarel.vpn.service.ClashManager
import com.pelvarel.vpn.service.ClashService
import com.pelvarel.vpn.service.ProfileManager
import com.pelvarel.vpn.service.model.Profile
import com.pelvarel.vpn.service.remote.IClashManager
import com.pelvarel.vpn.service.remote.IFetchObserver
import com.pelvarel.vpn.service.remote.wrap
import com.pelvarel.vpn.service.store.ServiceStore
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.net.InetSocketAddress

/** The device's tun: the host has none, so establish() gives a plain file. */
@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    /**
     * Each call creates a new temporary file and opens it read-write.
     */
    @Implementation
    fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class])
class ClashLibraryTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Actions in the order they arrived, appended by the receiver registered in setUp.
     */
    private val received = mutableListOf<String>()
    private lateinit var server: HttpServer
    /**
     * Changed by a test to alter what the next subscription fetch returns.
     */
    private var proxies = listOf("n1", "n2")
    /**
     * Built from the bound port on each read, so it follows whichever port the server received.
     */
    private val subUrl get() = "http://127.0.0.1:${server.address.port}/sub"

    @Before
    fun setUp() {
        // A subscription answering a Clash config whose proxies are [proxies].
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/sub") { ex ->
                val body = ("proxies:\n" + proxies.joinToString("") { "  - {name: $it, type: ss, server: 127.0.0.1, port: 1}\n" } +
                    "proxy-groups:\n  - {name: Proxy, type: select, proxies: [${proxies.joinToString()}]}\n").toByteArray()
                // The exact length is sent before writing, and use closes the body, which ends the
                // exchange.
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        val filter = IntentFilter().apply {
            // Only these three actions are recorded.
            listOf(Intents.ACTION_NODE_LIST, Intents.ACTION_CLASH_STARTED, Intents.ACTION_CLASH_STOPPED).forEach(::addAction)
        }
        ContextCompat.registerReceiver(app, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                received.add(intent.action!!)
            }
        }, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /**
     * stop(0) closes the server without waiting for open exchanges.
     */
    @After
    fun tearDown() = server.stop(0)

    /**
     * Runs the main looper's queued work, which includes delivering broadcasts to the receiver.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The node list as NodeGroupActivity reads it: the first group's proxy names. */
    private fun firstGroupProxies(): List<String> {
        // getNodes holds a JSON array whose elements are strings, each itself a JSON object, so
        // the first element is parsed a second time to reach its proxies list.
        val first = JsonParser.parseString(ServiceStore(app).getNodes()).asJsonArray[0].asString
        return Gson().fromJson(first, Map::class.java)["proxies"] as List<String>
    }

    /** Creates, activates and commits a profile the way setSub2 does. */
    private fun subscribe(pm: ProfileManager, url: String, statuses: MutableList<FetchStatus>) = runBlocking {
        // Create, set active, patch the URL and interval, then commit, which fetches the
        // subscription and reports FetchStatus values to the observer.
        val uuid = pm.create(Profile.Type.Url, "conf")
        pm.setActive(pm.queryByUUID(uuid)!!)
        pm.patch(uuid = uuid, name = "conf", url = url, interval = 1800000L)
        pm.commit(uuid, IFetchObserver { statuses.add(it) })
        uuid
    }

    @Test
    fun profileCommitUpdateDelete() {
        val pm = ProfileManager(app)
        val statuses = mutableListOf<FetchStatus>()
        val uuid = subscribe(pm, subUrl, statuses)
        idle()
        // A successful fetch reports progress 0, 50 and 100.
        assertEquals(listOf(0, 50, 100), statuses.map { it.progress })
        assertEquals(listOf("n1", "n2"), firstGroupProxies())
        // The commit sends exactly one node-list broadcast.
        assertEquals(listOf(Intents.ACTION_NODE_LIST), received)

        proxies = listOf("n1", "n2", "n3")
        // update fetches again, now with three proxies, and sends a second node list.
        runBlocking { pm.update(uuid) }
        idle()
        assertEquals(listOf("n1", "n2", "n3"), firstGroupProxies())
        assertEquals(2, received.size)

        runBlocking { pm.delete(uuid) }
        assertTrue(runBlocking { pm.queryAll() }.isEmpty())
        assertNull(runBlocking { pm.queryActive() })
        // Deleting the only profile leaves no active profile and empties the stored nodes.
        assertEquals("", ServiceStore(app).getNodes())

        // An unreachable subscription is reported to the observer, and no node list is sent.
        server.stop(0)
        statuses.clear()
        // A new profile is created, because the first one was deleted.
        subscribe(pm, subUrl, statuses)
        idle()
        // A failed fetch ends with progress -1 and sends no node list, so the count stays at 2.
        assertEquals(-1, statuses.last().progress)
        assertEquals(2, received.size)
    }

    @Test
    fun vpnStartModeSelectorStop() {
        // A non-null prepare result means the user must still consent, so startClashService
        // returns that intent and starts nothing.
        ShadowVpnService.setPrepareResult(Intent("consent"))
        assertNotNull(app.startClashService())
        assertNull(shadowOf(app).nextStartedService)
        ShadowVpnService.setPrepareResult(null)
        // With consent already given, it returns null and starts ClashService.
        assertNull(app.startClashService())
        val start = shadowOf(app).nextStartedService
        assertEquals(ClashService::class.java.name, start.component!!.className)

        // With no active profile the service stops itself: stopped, never started.
        val failed = Robolectric.buildService(ClashService::class.java, start).create().startCommand(0, 1)
        assertTrue(shadowOf(failed.get()).isStoppedBySelf)
        failed.destroy()
        // Idling delivers the stopped broadcast, which is the only action recorded.
        idle()
        assertEquals(listOf(Intents.ACTION_CLASH_STOPPED), received)

        subscribe(ProfileManager(app), subUrl, mutableListOf())
        // Start id 2 for the second start, now with an active profile.
        val service = Robolectric.buildService(ClashService::class.java, start).create().startCommand(0, 2)
        idle()
        assertTrue(Bridge.running)
        assertEquals(Intents.ACTION_CLASH_STARTED, received.last())

        val clash = ClashManager(app).wrap() as IClashManager
        // setPackage keeps the broadcast inside the app, and mode true asks for global mode.
        app.sendBroadcast(Intent(Intents.ACTION_Glo_Mode).putExtra("mode", true).setPackage(app.packageName))
        idle()
        assertEquals(TunnelState.Mode.Global, clash.queryOverride(Clash.OverrideSlot.Session).mode)
        // In global mode, the first group name listed is GLOBAL.
        assertEquals("GLOBAL", clash.queryProxyGroupNames(false)[0])
        app.sendBroadcast(Intent(Intents.ACTION_Glo_Mode).putExtra("mode", false).setPackage(app.packageName))
        idle()
        // With mode false, only the subscription's Proxy group is listed.
        assertEquals(listOf("Proxy"), clash.queryProxyGroupNames(false))
        assertTrue(clash.patchSelector("Proxy", "n2"))
        // patchSelector refuses a proxy that is not in the group.
        assertFalse(clash.patchSelector("Proxy", "n9"))
        assertEquals("n2", Bridge.nativeQueryGroup("Proxy")!!.now)

        // The stop request makes the service stop itself, and destroy then runs its teardown.
        app.stopClashService()
        idle()
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
        idle()
        // After destroy, the core is no longer running and the stopped broadcast is the latest one
        // received.
        assertFalse(Bridge.running)
        assertEquals(Intents.ACTION_CLASH_STOPPED, received.last())
    }

    @Test
    fun keysFollowTheSignature() {
        val clash = ClashManager(app).wrap() as IClashManager
        // The same input gives four distinct keys, each 16 characters long.
        val keys = listOf(clash.getSS1("ab12"), clash.getSS2("ab12"), clash.getRegisterKey("ab12"), clash.getRegisterKiv("ab12"))
        assertEquals(4, keys.toSet().size)
        assertTrue(keys.all { it.length == 16 })
        // The wrapped manager agrees with a direct ClashManager, and a different input gives a
        // different key.
        assertEquals(keys[0], ClashManager(app).getSS1("ab12"))
        assertNotEquals(keys[0], clash.getSS1("cd34"))
    }
}
