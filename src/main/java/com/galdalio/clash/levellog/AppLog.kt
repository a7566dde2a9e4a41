/*
 * Each info call is written to logcat at once and queued for the log file, stamped with the time
 * of the call.
 */
package com.galdalio.clash.levellog

import android.util.Log

/**
 * 作用：应用日志入口
 * 同时输出到 logcat，并经 LogDispatcher 异步写入本进程的日志文件
 */
object AppLog {

    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
        LogDispatcher.enqueue(LogEvent(System.currentTimeMillis(), LogLevel.INFO, tag, msg))
    }
}
