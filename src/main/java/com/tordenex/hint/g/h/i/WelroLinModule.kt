/*
 * Shows custom-styled toast messages on request from JavaScript. Each bridge call moves to the UI
 * thread and then goes through showOrUpdate. That method cancels the previous toast, builds a
 * rounded dark text view, and converts the numeric duration and position codes from the exported
 * constants into a Toast length and a Gravity. The one shared state is currentToast. It is only
 * written on the UI thread, and it is cleared when the toast hides, when a newer toast replaces
 * it, or when invalidate tears the module down.
 */
package com.tordenex.hint.g.h.i

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView
import android.widget.Toast
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.module.annotations.ReactModule
import com.welrolin.NativeWelroLinSpec

@ReactModule(name = WelroLinModule.NAME)
class WelroLinModule(private val reactContext: ReactApplicationContext) : NativeWelroLinSpec(reactContext) {
    
    companion object {
        const val NAME = "WelroLin"
        
        // Toast duration constants (exported to JS)
        private const val DURATION_SHORT = 2.0
        private const val DURATION_LONG = 3.5
        
        // Toast position constants (exported to JS)
        private const val POSITION_TOP = 1.0
        private const val POSITION_BOTTOM = 2.0
        private const val POSITION_CENTER = 3.0
    }
    
    // Keep current toast reference for proper instance handling
    private var currentToast: Toast? = null
    
    override fun getName(): String = NAME

    override fun invalidate() {
        // Ensure we don't leak or leave dangling toast windows on module teardown
        UiThreadUtil.runOnUiThread {
            currentToast?.cancel()
            currentToast = null
        }
        super.invalidate()
    }

    /**
     * Converts dp to pixels and truncates the result. For example, at density 2.0, 16f becomes 32
     * px and 48f becomes 96 px.
     */
    private fun dp(value: Float): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            value,
            reactContext.resources.displayMetrics
        ).toInt()
    }

    private fun buildToastTextView(message: String): TextView {
        return TextView(reactContext).apply {
            text = message
            setTextColor(Color.WHITE)
            textSize = 14f
            gravity = Gravity.CENTER
            setPadding(dp(16f), dp(12f), dp(16f), dp(12f))
            // Keep compact width (160..420 dp)
            minimumWidth = dp(160f)
            maxWidth = dp(420f)

            // Rounded pill background
            val bg = GradientDrawable().apply {
                // Slightly translucent dark background
                setColor(Color.argb(245, 17, 24, 39))
                // A 999dp radius is larger than half of any toast height, so the ends are drawn
                // fully round.
                cornerRadius = dp(999f).toFloat()
            }
            background = bg
        }
    }

    private fun resolveWindowYOffset(frameGravity: Int, yOffset: Int): Int {
        // Top and bottom toasts are biased by 48dp; others keep the given offset.
        val topInset = dp(48f)

        // Masking drops the horizontal bits, so TOP|CENTER_HORIZONTAL is read as TOP.
        // Gravity.CENTER is read as CENTER_VERTICAL, which falls to the else branch. For example,
        // at density 2.0 with yOffset 10, a top or bottom toast gets 96 + 10 = 106 px.
        val vertical = frameGravity and Gravity.VERTICAL_GRAVITY_MASK
        return when (vertical) {
            Gravity.TOP -> topInset + yOffset
            Gravity.BOTTOM -> yOffset + topInset
            else -> yOffset
        }
    }

    private fun showOrUpdate(message: String, duration: Double, frameGravity: Int, xOffset: Int = 0, yOffset: Int = 0) {
        // Cancel existing toast to avoid overlapping
        currentToast?.cancel()

        // A new Toast is built on every call rather than reusing the old one. Only the text,
        // duration and placement differ between calls.
        val toast = Toast(reactContext)
        toast.duration = toToastDuration(duration)
        toast.setGravity(frameGravity, xOffset, resolveWindowYOffset(frameGravity, yOffset))
        toast.view = buildToastTextView(message)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30 and above, the reference is cleared once the toast hides. The equality
            // check stops an older toast that hides late from clearing a newer one. On lower APIs,
            // the reference remains until the next show or invalidate.
            toast.addCallback(object : Toast.Callback() {
                override fun onToastHidden() {
                    if (currentToast == toast) {
                        currentToast = null
                    }
                }
            })
        }

        currentToast = toast
        toast.show()
    }

    public override fun getTypedExportedConstants(): Map<String, Any> {
        // The values are doubles so that JS can pass them straight back as the duration and
        // gravity arguments of the show methods.
        return mapOf(
            "SHORT" to DURATION_SHORT,
            "LONG" to DURATION_LONG,
            "TOP" to POSITION_TOP,
            "BOTTOM" to POSITION_BOTTOM,
            "CENTER" to POSITION_CENTER
        )
    }

    @ReactMethod
    override fun show(message: String, duration: Double) {
        UiThreadUtil.runOnUiThread {
            // Default placement is bottom, centred horizontally, with no extra offset beyond the
            // 48dp bias.
            showOrUpdate(message, duration, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
        }
    }

    @ReactMethod
    override fun showWithGravity(message: String, duration: Double, gravity: Double) {
        UiThreadUtil.runOnUiThread {
            val frameGravity = toFrameGravity(gravity)
            showOrUpdate(message, duration, frameGravity)
        }
    }

    @ReactMethod
    override fun showWithGravityAndOffset(
        message: String,
        duration: Double,
        gravity: Double,
        xOffset: Double,
        yOffset: Double
    ) {
        UiThreadUtil.runOnUiThread {
            val frameGravity = toFrameGravity(gravity)
            // The offsets are truncated to whole pixels, not dp. The 48dp bias is then added to y
            // for top and bottom placements.
            showOrUpdate(message, duration, frameGravity, xOffset.toInt(), yOffset.toInt())
        }
    }

    private fun toToastDuration(duration: Double): Int {
        // Only two lengths exist, so the number is a threshold, not a time. Values of 3.5 or more
        // give LENGTH_LONG, and values such as 2.0 or 3.0 give LENGTH_SHORT.
        return if (duration >= DURATION_LONG) {
            Toast.LENGTH_LONG
        } else {
            Toast.LENGTH_SHORT
        }
    }

    private fun toFrameGravity(gravity: Double): Int {
        // The number is truncated before matching, so 1.9 selects TOP. Unknown codes such as 0 or
        // 4 fall back to bottom centre.
        return when (gravity.toInt()) {
            POSITION_TOP.toInt() -> Gravity.TOP or Gravity.CENTER_HORIZONTAL
            POSITION_BOTTOM.toInt() -> Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            POSITION_CENTER.toInt() -> Gravity.CENTER
            else -> Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        }
    }
}
