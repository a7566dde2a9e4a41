package com.galdalio.clash.start

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import com.galdalio.clash.TestSigning
import com.galdalio.clash.backend.BackendServer
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * The start: runs the program as Android would, on a fresh install. It starts the backend stand-in on
 * 127.0.0.1 and points the app at it (clash.api.origin, clash.oss.endpoint), registers the signing
 * certificate, then lets Robolectric boot the Application the manifest names and launches the
 * manifest's launcher activity. It runs the looper until the app settles, follows every activity the
 * app starts, prints each one and writes a PNG of each screen to target/screens/.
 * Run: mvn -B -ntp test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    companion object {
        private lateinit var server: BackendServer

        @BeforeClass
        @JvmStatic
        fun startHost() {
            server = BackendServer(TestSigning.digest)
            val origin = server.start().trimEnd('/')
            System.setProperty("clash.api.origin", origin)
            System.setProperty("clash.oss.endpoint", origin)
            println("start: backend stand-in at $origin")
        }

        @AfterClass
        @JvmStatic
        fun stopHost() = server.stop()
    }

    private val screens = File("target/screens").apply { deleteRecursively(); mkdirs() }

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        TestSigning.install(app)
        println("start: application ${app.javaClass.name} is running")
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        if (intent == null) {
            println("start: the manifest declares no launcher activity yet")
            return
        }
        var previous: ActivityController<out Activity>? = null
        for (n in 1..12) {
            val component = intent!!.component ?: return println("start: leaves the app with $intent")
            @Suppress("UNCHECKED_CAST")
            val controller = Robolectric.buildActivity(Class.forName(component.className) as Class<Activity>, intent)
            previous?.let { if (it.get().isFinishing) it.pause().stop().destroy() else it.pause().stop() }
            controller.setup()
            val activity = controller.get()
            println("start: reached ${activity.javaClass.name}")
            intent = settle()
            screenshot(activity, "%02d-%s.png".format(n, activity.javaClass.simpleName))
            if (intent == null) return println("start: settled on ${activity.javaClass.name}")
            previous = controller
        }
    }

    /** Runs the main looper (and gives the app's background work real time) until it starts another
     *  activity, which is returned, or stays quiet for 10 s of its clock. */
    private fun settle(): android.content.Intent? {
        val looper = shadowOf(Looper.getMainLooper())
        val app = shadowOf(RuntimeEnvironment.getApplication())
        repeat(100) {
            looper.idleFor(Duration.ofMillis(100))
            app.nextStartedActivity?.let { return it }
            Thread.sleep(30)
        }
        return null
    }

    /** The activity's window, with the dialog on top of it if one is showing. */
    private fun screenshot(activity: Activity, name: String) {
        val root = activity.window.decorView
        if (root.width == 0 || root.height == 0) return println("start: $name not drawn (window not laid out)")
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        val dialog = ShadowDialog.getLatestDialog()
        if (dialog != null && dialog.isShowing && dialog.ownerActivity.let { it == null || it == activity }) {
            canvas.drawColor(Color.argb(128, 0, 0, 0))
            val view: View = dialog.window!!.decorView
            canvas.save()
            canvas.translate((root.width - view.width) / 2f, (root.height - view.height) / 2f)
            view.draw(canvas)
            canvas.restore()
        }
        File(screens, name).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("start: wrote target/screens/$name")
    }
}
