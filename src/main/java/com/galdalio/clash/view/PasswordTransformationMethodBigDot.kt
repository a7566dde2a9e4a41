/*
 * Wraps the platform's password masking and swaps each small bullet it produces for a large circle
 * whenever a character is read, so the length and other characters stay as the platform returns
 * them.
 */
package com.galdalio.clash.view

import android.text.method.PasswordTransformationMethod
import android.view.View

/** Hides a password with large dots (●) instead of the platform's small ones. */
class PasswordTransformationMethodBigDot : PasswordTransformationMethod() {

    override fun getTransformation(source: CharSequence, view: View): CharSequence =
        BigDots(super.getTransformation(source, view))

    private class BigDots(private val source: CharSequence) : CharSequence {
        override val length: Int get() = source.length
        // Only U+2022 is swapped; any other character the wrapped sequence gives back passes
        // through unchanged.
        override fun get(index: Int): Char = if (source[index] == '\u2022') '\u25CF' else source[index]
        override fun subSequence(startIndex: Int, endIndex: Int): CharSequence =
            BigDots(source.subSequence(startIndex, endIndex))
        // Built through get, so the text form shows the big dots too.
        override fun toString(): String = String(CharArray(length) { get(it) })
    }
}
