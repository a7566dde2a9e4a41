/*
 * Shows one custom toast as a text view on the current activity's content frame, driven from
 * JavaScript through three bridge methods that all switch to the UI thread and call showOrUpdate.
 * toastView holds the one live toast, so a repeat call while it is attached rewrites its text and
 * gravity and restarts the timer instead of stacking a second view. Dismissal, by timer or tap,
 * fades the view out and keeps it in exitingView until the fade ends, and the next show removes
 * that fading view at once. dismissRunnable holds the single pending timer, so each reset cancels
 * the previous one.
 */
package com.welrolin

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.module.annotations.ReactModule

@ReactModule(name = WelroLinModule.NAME)
class WelroLinModule(private val reactContext: ReactApplicationContext) : NativeWelroLinSpec(reactContext) {

  /**
   * Main-looper handler, so dismissToast runs on the same thread that touches the views.
   */
  private val mainHandler = Handler(Looper.getMainLooper())
  private var toastView: TextView? = null
  private var exitingView: View? = null
  private var dismissRunnable: Runnable? = null

  companion object {
    const val NAME = "WelroLin"
    private const val DURATION_SHORT = 2.0
    private const val DURATION_LONG = 3.5
    private const val POSITION_TOP = 1.0
    private const val POSITION_BOTTOM = 2.0
    private const val POSITION_CENTER = 3.0

    private const val ENTER_MS = 150L
    private const val EXIT_MS = 150L
  }

  override fun getName(): String = NAME

  /**
   * Values are doubles because JavaScript passes them back as the Double parameters, which
   * toFrameGravity truncates to Int before matching.
   */
  override fun getTypedExportedConstants(): Map<String, Any> =
    mapOf(
      "SHORT" to DURATION_SHORT,
      "LONG" to DURATION_LONG,
      "TOP" to POSITION_TOP,
      "BOTTOM" to POSITION_BOTTOM,
      "CENTER" to POSITION_CENTER,
    )

  private fun dp(value: Float): Int {
    val metrics = reactContext.resources.displayMetrics
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, metrics).toInt()
  }

  /**
   * Any value other than 1 or 3 after truncation falls to bottom-centred, e.g. 2.0 or 7.9, while
   * 1.9 truncates to 1 and gives top.
   */
  private fun toFrameGravity(position: Double): Int =
    when (position.toInt()) {
      POSITION_TOP.toInt() -> Gravity.TOP or Gravity.CENTER_HORIZONTAL
      POSITION_CENTER.toInt() -> Gravity.CENTER
      else -> Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
    }

  private fun buildToastTextView(text: String): TextView? {
    val activity = reactContext.currentActivity ?: return null

    val tv = TextView(activity).apply {
      this.text = text
      setTextColor(Color.WHITE)
      setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
      gravity = Gravity.CENTER
      setPadding(dp(16f), dp(12f), dp(16f), dp(12f))
      minimumWidth = dp(160f)
      maxWidth = dp(420f)
      background = GradientDrawable().apply {
        setColor(Color.argb(245, 17, 24, 39))
        // A radius far above half the view's height gives fully rounded pill ends whatever the
        // text size.
        cornerRadius = dp(999f).toFloat()
      }
      elevation = dp(6f).toFloat()
    }
    return tv
  }

  /**
   * Ends a fade-out early, removing the view directly so it never sits beside the new toast.
   */
  private fun cancelExitingView() {
    val v = exitingView ?: return
    v.animate().cancel()
    (v.parent as? ViewGroup)?.removeView(v)
    exitingView = null
  }

  private fun dismissToast() {
    dismissRunnable?.let { mainHandler.removeCallbacks(it) }
    dismissRunnable = null

    // toastView is cleared before the fade, so a show during the fade builds a fresh view rather
    // than reusing the leaving one.
    val v = toastView ?: return
    toastView = null
    exitingView = v

    v.animate()
      .alpha(0f)
      .translationY(dp(8f).toFloat())
      .setDuration(EXIT_MS)
      .withEndAction {
        (v.parent as? ViewGroup)?.removeView(v)
        // Identity check keeps this end action from clearing the reference if exitingView now
        // points to a different view.
        if (exitingView === v) exitingView = null
      }
      .start()
  }

  private fun resetAutoDismiss(duration: Double) {
    dismissRunnable?.let { mainHandler.removeCallbacks(it) }
    val r = Runnable { dismissToast() }
    dismissRunnable = r
    // Seconds to milliseconds, e.g. 3.5 gives 3500 ms, with any fraction of a millisecond dropped.
    mainHandler.postDelayed(r, (duration * 1000).toLong())
  }

  private fun showOrUpdate(text: String, duration: Double, gravity: Int, xOffset: Int = 0, yOffset: Int = 0) {
    // Runs first so a fading toast is gone before the reuse check or a new view is added.
    cancelExitingView()

    // A toast that is still attached is reused: only its text and gravity change.
    val existing = toastView
    if (existing != null && existing.parent != null) {
      existing.text = text
      val lp = existing.layoutParams as? FrameLayout.LayoutParams
      if (lp != null) {
        lp.gravity = gravity
        existing.layoutParams = lp
      }
      resetAutoDismiss(duration)
      return
    }

    (existing?.parent as? ViewGroup)?.removeView(existing)

    // With no current activity or content frame the call returns quietly and no toast appears.
    val tv = buildToastTextView(text) ?: return
    val activity = reactContext.currentActivity ?: return
    val content = activity.findViewById<ViewGroup?>(android.R.id.content) ?: return

    val verticalPaddingPx = dp(48f)
    val horizontalPaddingPx = dp(24f)

    val lp = FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.WRAP_CONTENT,
      FrameLayout.LayoutParams.WRAP_CONTENT
    ).apply {
      this.gravity = gravity
      // xOffset only widens the left margin, while yOffset is added to both vertical margins, and
      // offsets are raw pixels, not dp: with yOffset 20 at density 2, bottomMargin is 96 + 20 =
      // 116 px.
      leftMargin = horizontalPaddingPx + xOffset
      rightMargin = horizontalPaddingPx
      topMargin = verticalPaddingPx + yOffset
      bottomMargin = verticalPaddingPx + yOffset
    }

    tv.setOnClickListener { dismissToast() }

    content.addView(tv, lp)
    toastView = tv

    // Starts transparent and 12 dp low so it slides up while fading in.
    tv.alpha = 0f
    tv.translationY = dp(12f).toFloat()
    tv.animate()
      .alpha(1f)
      .translationY(0f)
      .setDuration(ENTER_MS)
      .start()

    // The timer starts as the view is added, so the enter animation counts toward the duration.
    resetAutoDismiss(duration)
  }

  @ReactMethod
  override fun show(message: String, duration: Double) {
    // Bridge calls may arrive off the UI thread, and all view work and the shared fields must stay
    // on it.
    UiThreadUtil.runOnUiThread {
      showOrUpdate(message, duration, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
    }
  }

  @ReactMethod
  override fun showWithGravity(message: String, duration: Double, position: Double) {
    UiThreadUtil.runOnUiThread {
      showOrUpdate(message, duration, toFrameGravity(position))
    }
  }

  @ReactMethod
  override fun showWithGravityAndOffset(
    message: String,
    duration: Double,
    position: Double,
    xOffset: Double,
    yOffset: Double
  ) {
    UiThreadUtil.runOnUiThread {
      showOrUpdate(
        message,
        duration,
        toFrameGravity(position),
        xOffset.toInt(),
        yOffset.toInt()
      )
    }
  }
}
