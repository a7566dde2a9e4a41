package com.galdalio.clash.baiduvid

import android.content.Context
import java.io.RandomAccessFile

/**
 * Reads the channel data the APK carries in its zip comment (JSON text such as {"bd_vid":"…"}
 * written there when the channel package is made). "" when the APK has none.
 */
object ChannelReader {

    fun get(context: Context): String = try {
        RandomAccessFile(context.applicationInfo.sourceDir, "r").use { apk ->
            // The end-of-central-directory record (signature 0x06054b50) is at most 22 + 65535
            // bytes from the end; its last two fixed bytes give the comment's length.
            val tail = minOf(apk.length(), 22L + 0xFFFF).toInt()
            val buf = ByteArray(tail)
            apk.seek(apk.length() - tail)
            apk.readFully(buf)
            var i = tail - 22
            while (i >= 0 && !(buf[i] == 0x50.toByte() && buf[i + 1] == 0x4b.toByte() &&
                        buf[i + 2] == 0x05.toByte() && buf[i + 3] == 0x06.toByte())) i--
            if (i < 0) return ""
            val len = (buf[i + 20].toInt() and 0xFF) or ((buf[i + 21].toInt() and 0xFF) shl 8)
            String(buf, i + 22, minOf(len, tail - i - 22), Charsets.UTF_8).trim()
        }
    } catch (e: Exception) {
        ""
    }
}
