package com.pelvarel.vpn.act

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import com.bumptech.glide.Glide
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
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The older version's screens, each started directly. */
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

    /** The old loss-prevention screen saves the picture it shows (here one set in place of the download) to the media store; with none shown yet it tells so. */
    @Test
    fun preventLossSavesTheShownImage() {
        val activity = Robolectric.buildActivity(PreventLossActivity::class.java).setup().get()
        val image = activity.findViewById<ImageView>(R.id.ivGif)
        Glide.with(activity).clear(image)
        fun save(): String? {
            ShadowToast.reset()
            activity.findViewById<View>(R.id.tvSave).performClick()
            for (i in 0 until 100) {
                shadowOf(Looper.getMainLooper()).idle()
                if (ShadowToast.getTextOfLatestToast() != null) break
                Thread.sleep(50)
            }
            return ShadowToast.getTextOfLatestToast()
        }
        assertEquals(activity.getString(R.string.SaveFileError), save())
        image.setImageDrawable(BitmapDrawable(activity.resources, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)))
        assertEquals(activity.getString(R.string.StorageSuccessful), save())
    }

    /** The old online service screen loads its chat page and, 5 s on, tells the page to show its status. */
    @Test
    fun onlineServiceLoadsThePageAndUpdatesItsStatus() {
        val activity = Robolectric.buildActivity(OnlineServiceActivity::class.java).setup().get()
        val web = shadowOf(activity.findViewById<WebView>(R.id.webView))
        assertEquals("file:///android_asset/kefu.html", web.lastLoadedUrl)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals("updateStatus()", web.lastEvaluatedJavascript)
    }
}
