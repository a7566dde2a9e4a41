/*
 * Checks that the QR bitmap builder makes a code a standard ZXing reader can decode, with a
 * caption drawn in a strip beneath it. The decode helper reads only the top size-by-size square
 * into a luminance source and binarizes it, so the caption never reaches the reader.
 */
package com.galdalio.clash.view.zixing

import android.graphics.Bitmap
import org.robolectric.RuntimeEnvironment
import com.galdalio.clash.R
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class QRCodeWithPositionedTextUtilTest {

    /**
     * With size 400 only rows 0 to 399 are read, and the width passed as the row stride keeps each
     * row aligned in the array.
     */
    private fun decode(bitmap: Bitmap, size: Int): String {
        val pixels = IntArray(size * size)
        bitmap.getPixels(pixels, 0, size, 0, 0, size, size)
        val source = RGBLuminanceSource(size, size, pixels)
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
    }

    /** The QR bitmap with a logo and its caption below still scans; empty content gives null. */
    @Test
    fun makesAScannableCodeWithItsTextBelow() {
        val context = RuntimeEnvironment.getApplication()
        val logo = RDrawableToBitMap.getBitmapFromResource(context, R.drawable.oc_choose, 40, 40)
        val content = "https://example.org/invite?code=42"
        val bitmap = QRCodeWithPositionedTextUtil.createQRCodeWithBottomText(content, 400, logo, "Invite code 42")

        assertEquals(400, bitmap.width)
        assertTrue(bitmap.height > 400 + 10)
        assertEquals(content, decode(bitmap, 400))
        // The caption under the code is drawn: not all white.
        val rows = bitmap.height - 410
        val caption = IntArray(400 * rows)
        bitmap.getPixels(caption, 0, 400, 0, 410, 400, rows)
        assertTrue(caption.any { it != android.graphics.Color.WHITE })
        // A short caption stands in the middle under the code.
        val short = QRCodeWithPositionedTextUtil.createQRCodeWithBottomText(content, 400, null, "42")
        // These are the columns with any non-white pixel in the caption strip; their first and
        // last give the caption's horizontal extent.
        val inked = (0 until 400).filter { x -> (410 until short.height).any { y -> short.getPixel(x, y) != android.graphics.Color.WHITE } }
        // The midpoint must lie within 4 pixels of 200, half the width. For example, ink from
        // column 190 to 212 gives 201, which passes.
        assertEquals(200f, (inked.first() + inked.last()) / 2f, 4f)

        assertNull(QRCodeWithPositionedTextUtil.createQRCodeWithBottomText("", 400, null, "x"))
    }
}
