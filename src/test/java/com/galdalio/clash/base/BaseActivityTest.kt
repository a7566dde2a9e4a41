/*
 * Checks BaseActivity.switchServer2, which moves current_host to a router host stored in MMKV that
 * has not been tried yet. It returns false when there are no hosts or when every host has been
 * tried. It works again once the MMKV_KEY_Switch_Finsh_Set key is removed.
 */
package com.galdalio.clash.base

import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BaseActivityTest {

    /** switchServer2 moves through the untried router hosts once each, then gives up until the tried set is cleared. */
    @Test
    fun switchServer2RotatesThroughUntriedHosts() {
        val activity = Robolectric.buildActivity(BaseActivity::class.java).setup().get()
        // Initialises MMKV before defaultMMKV() below, which needs it.
        MMKV.initialize(activity)
        val mmkv = MMKV.defaultMMKV()
        assertFalse(activity.switchServer2())

        val hosts = setOf("https://a.example/", "https://b.example/", "https://c.example/")
        mmkv.encode("router_host", hosts)
        mmkv.encode("current_host", "https://a.example/")
        val picked = mutableListOf<String>()
        // Each true result has stored a new current_host, and a.example, the starting host, is
        // never picked.
        while (activity.switchServer2()) picked += mmkv.decodeString("current_host")!!
        assertEquals(listOf("https://b.example/", "https://c.example/"), picked.sorted())
        assertFalse(activity.switchServer2())

        // Removing this key forgets which hosts were tried.
        mmkv.removeValueForKey("MMKV_KEY_Switch_Finsh_Set")
        assertTrue(activity.switchServer2())
    }
}
