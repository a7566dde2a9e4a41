package com.pelvarel.vpn.act

import android.app.Activity
import android.view.View
import com.galdalio.clash.R
import com.galdalio.clash.fragment.NewAccFragment
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The older version's screens (part b), each started directly. */
@RunWith(RobolectricTestRunner::class)
class OldScreensBTest {

    /** The old mode screen opens on the stored mode; picking global stores it, sets the main screen's flag and returns OK. */
    @Test
    fun modeSelectionStoresTheChosenMode() {
        val activity = Robolectric.buildActivity(ModeSelectionActivity::class.java).setup().get()
        assertTrue(activity.findViewById<View>(R.id.TVIntelligentMode).isShown)
        activity.findViewById<View>(R.id.CLGlobalMode).performClick()
        assertTrue(MMKV.defaultMMKV().decodeBool("global_model", false))
        assertTrue(NewAccFragment.isGlo)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }
}
