/*
 * Runs LogcatService and LogcatActivity together under Robolectric. The service is created and
 * started first so that its foreground notification exists. Its binder is then registered for the
 * service's intent, so that the activity's bind receives this instance. The open button then
 * starts and binds the service, and the close button stops it and finishes the activity.
 */
package com.galdalio.clash.levellog

import android.content.ComponentName
import android.os.Looper
import android.widget.Button
import com.galdalio.clash.R
import com.galdalio.clash.act.LogcatActivity
import com.pelvarel.vpn.common.util.intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LogcatServiceTest {

    /** The log screen starts the collector in the foreground and binds it; closing stops it. */
    @Test
    fun logScreenStartsBindsAndStopsTheCollector() {
        val app = RuntimeEnvironment.getApplication()
        // startCommand(0, 1) delivers onStartCommand with no flags and start id 1.
        val service = Robolectric.buildService(LogcatService::class.java).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        val name = ComponentName(app, LogcatService::class.java)
        // Without this registration, bindService from the activity would not reach this service's
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            LogcatService::class.intent, name, service.onBind(null)
        )

        val activity = Robolectric.buildActivity(LogcatActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.openLogs).performClick()
        // Idling the main looper delivers the service connection that Robolectric posts after
        // bindService.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(name, shadowOf(app).nextStartedService.component)
        assertNotNull(activity.conn)
        // Querying with an empty descriptor returns the service itself, so the binder is the local
        // service object.
        assertSame(service, service.asBinder().queryLocalInterface(""))

        activity.findViewById<Button>(R.id.closeLogs).performClick()
        // closeLogs stops the same service that openLogs started.
        assertEquals(name, shadowOf(app).nextStoppedService.component)
        assertTrue(activity.isFinishing)
    }
}
