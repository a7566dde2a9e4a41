/*
 * Gives native callers access to the system clipboard and a per-app history directory through a
 * singleton that holds a Context supplied by install. install must run before any other method;
 * otherwise those methods throw IllegalStateException. Clipboard reads and writes are moved onto
 * the main thread, and the caller blocks until they finish.
 */
package com.tordenex.app.clipboard.bridge

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.content.Context as ReactApplicationContext
import java.io.File
import java.util.concurrent.CountDownLatch

object ClipboardPlatformBridge {
  /**
   * Volatile so that a context installed on one thread is seen by calls arriving on other threads.
   * The type is android.content.Context under an imported alias.
   */
  @Volatile
  private var reactContext: ReactApplicationContext? = null

  @JvmStatic
  fun install(context: ReactApplicationContext) {
    reactContext = context
  }

  @JvmStatic
  fun getClipboardText(): String {
    val context = reactContext ?: throw IllegalStateException("React context is not ready")
    return runOnMainThread {
      val clipboardManager =
          context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
      val clipData = clipboardManager.primaryClip
      if (clipData == null || clipData.itemCount <= 0) {
        ""
      } else {
        // Only the first item is read. coerceToText turns non-text items such as URIs into text
        // where it can.
        clipData.getItemAt(0).coerceToText(context)?.toString().orEmpty()
      }
    }
  }

  @JvmStatic
  fun setClipboardText(text: String) {
    val context = reactContext ?: throw IllegalStateException("React context is not ready")
    runOnMainThread {
      val clipboardManager =
          context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
      clipboardManager.setPrimaryClip(ClipData.newPlainText("text", text))
    }
  }

  @JvmStatic
  fun getHistoryBaseDir(): String {
    val context = reactContext ?: throw IllegalStateException("React context is not ready")
    val baseDir = File(context.filesDir, "Clipboard")
    if (!baseDir.exists() && !baseDir.mkdirs()) {
      throw IllegalStateException("Failed to create clipboard history dir")
    }
    return baseDir.absolutePath
  }

  // Runs the block on the main thread, waiting for its result when called from another thread.
  private fun <T> runOnMainThread(block: () -> T): T {
    if (Looper.getMainLooper().thread == Thread.currentThread()) {
      return block()
    }

    val latch = CountDownLatch(1)
    var result: Result<T>? = null
    Handler(Looper.getMainLooper()).post {
      // runCatching captures any exception thrown on the main thread, so getOrThrow rethrows it on
      // the waiting caller's thread.
      result = runCatching(block)
      latch.countDown()
    }
    // Waits with no timeout. Because countDown runs after the result is stored, that write is
    // visible here.
    latch.await()
    return result?.getOrThrow() ?: throw IllegalStateException("Main thread execution failed")
  }
}
