/*
 * Checks that the application class named in the manifest prepares the app when Robolectric
 * creates it. It checks that MMKV is ready, that initUtil copies the geo databases only when they
 * are absent and creates the notification channels, and that uncaught exceptions are logged under
 * applogs and then passed on. The steps share one application instance, so their order matters.
 */
package com.galdalio.clash.app

import android.app.NotificationManager
import com.galdalio.clash.util.getClashDir
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {

    @Test
    fun startsAsTheManifestDeclares() {
        // Robolectric builds the manifest's application class and runs its onCreate before the
        // test body.
        val app = RuntimeEnvironment.getApplication() as MainApplication

        // onCreate initialised MMKV
        MMKV.defaultMMKV().encode("remember_username", "13800000000")
        assertEquals("13800000000", MMKV.defaultMMKV().decodeString("remember_username", ""))

        // initUtil copies the geo files once and creates the notification channels
        MainApplication.initUtil()
        val geoip = File(getClashDir(app), "geoip.metadb")
        assertTrue(geoip.readBytes().contentEquals(app.assets.open("geoip.metadb").readBytes()))
        assertTrue(File(getClashDir(app), "geosite.dat").exists())
        // Overwriting the copy and calling initUtil again shows that the copy is skipped when the
        // file already exists.
        geoip.writeText("kept")
        MainApplication.initUtil()
        assertEquals("kept", geoip.readText())
        val channel = app.getSystemService(NotificationManager::class.java).getNotificationChannel("profile_status_channel")
        assertNotNull(channel)

        // an uncaught exception reaches the app's log file
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        val logs = File(app.filesDir, "applogs")
        var text = ""
        // Polls up to 50 times at 100 ms, 5 s in all, because the log line may reach the file
        // after the handler returns.
        for (i in 0 until 50) {
            text = logs.listFiles().orEmpty().joinToString("") { it.readText() }
            if ("boom" in text) break
            Thread.sleep(100)
        }
        assertTrue(text, "[E]" in text && "[Crash] Uncaught exception" in text && "IllegalStateException: boom" in text)

        // and then goes on to the handler that was there before (the one that ends the process)
        val seen = mutableListOf<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> seen += e }
        // onCreate runs again so that its handler wraps the recording handler set just above.
        app.onCreate()
        val crash = IllegalStateException("again")
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
        assertEquals(listOf(crash), seen)
    }
}
