package com.galdalio.clash.act

import android.graphics.Color
import android.text.TextPaint
import android.text.style.ClickableSpan

/** A link inside agreement text: the app's link colour, no underline; the caller gives onClick. */
abstract class MyClickableSpan : ClickableSpan() {
    override fun updateDrawState(ds: TextPaint) {
        ds.color = Color.parseColor("#4072FE")
        ds.isUnderlineText = false
    }
}
