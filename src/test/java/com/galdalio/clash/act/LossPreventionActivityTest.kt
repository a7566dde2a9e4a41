/*
 * Taps save on LossPreventionActivity, waits for the save to finish, then checks the toast text
 * and the single insert into the external images table of the media store.
 */
package com.galdalio.clash.act

import android.os.Looper
import android.provider.MediaStore
import android.view.View
import com.galdalio.clash.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The loss-prevention screen saves the picture it shows into the media store. */
@RunWith(RobolectricTestRunner::class)
class LossPreventionActivityTest {

    @Test
    fun saveWritesTheShownImageToTheMediaStore() {
        val activity = Robolectric.buildActivity(LossPreventionActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.tv_save).performClick()
        // The save finishes off the main thread, so this polls up to 100 times, 50 ms apart (about
        // 5 s), idling the main looper each round until a toast appears; if none appears the
        // assertion below fails.
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (ShadowToast.getTextOfLatestToast() != null) break
            Thread.sleep(50)
        }
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast())
        // single() fails if the save made zero inserts or more than one.
        val insert = shadowOf(activity.contentResolver).insertStatements.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.uri)
    }
}
