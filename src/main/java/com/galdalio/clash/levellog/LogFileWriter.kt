/*
 * Appends formatted log lines to one file per process under the app's files directory and rotates
 * that file once it reaches the size cap. init must run first to set the directory and file; until
 * then write drops events. Each write holds one lock across the size check, any rotation and the
 * append, so concurrent coroutines started by LogDispatcher cannot interleave lines or rename
 * files mid-write.
 */
package com.galdalio.clash.levellog

import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import android.util.Log
import java.io.File
import java.io.FileWriter
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * 作用：文件写入器（进程隔离）
 * - 文件命名：<进程名>.log，例如 com.example.app:remote.log
 * - 轮转策略：单文件上限 1MB，切分后最多保留 3 个历史文件（.1/.2/.3）
 * - 写入方式：加锁写入，确保线程安全；线程名写出，便于与系统日志关联
 */
object LogFileWriter {

    private const val LOG_DIR = "applogs"
    /**
     * 1 * 1024 * 1024 = 1,048,576 bytes; the size is checked before appending, so a file can end
     * slightly over this by its last line.
     */
    private const val MAX_FILE_SIZE = 1 * 1024 * 1024 // 1MB
    private const val MAX_BACKUP_COUNT = 3

    private lateinit var logDir: File
    private lateinit var logFile: File // 作用：当前进程的日志文件（<进程名>.log）；支持日志轮转
    private val lock = ReentrantLock() // 作用：写文件同步锁，避免并发写入与轮转的竞态

    /**
     * SimpleDateFormat is not thread-safe; here it is only used from format, which write calls
     * while holding the lock.
     */
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US) // 作用：日志时间格式化，便于阅读与检索

    // 初始化
    fun init(context: Context) {
        val processName = getProcessName()

        // 确定日志目录与文件
        logDir = File(context.filesDir, LOG_DIR)
        if (!logDir.exists()) {
            logDir.mkdirs()
        }
        logFile = File(logDir, "$processName.log") // 作用：为当前进程确定主日志文件
    }

    /**
     * 写入一条日志，必要时执行轮转
     */
    fun write(event: LogEvent) {
        // Events arriving before init are discarded, not buffered.
        if (!::logFile.isInitialized) return
        lock.withLock {
            rotateIfNeeded() // 作用：写入前检查大小并尝试轮转（满 1MB 触发，最多 3 个历史）
            FileWriter(logFile, true).use { fw -> // 作用：追加写入当前主日志文件
                PrintWriter(fw).use { pw ->
                    pw.println(format(event)) // 作用：按统一格式输出时间/等级/线程/TAG/消息
                    pw.flush()
                }
            }
        }
    }

    // 轮转判断
    private fun rotateIfNeeded() {
        val file = logFile
        if (!file.exists()) return // 作用：文件尚未创建，无需轮转
        // Example: at 1,048,575 bytes this returns and the line is appended, pushing the file past
        // the cap; the next write then rotates.
        if (file.length() < MAX_FILE_SIZE) return // 作用：未达到大小阈值，不轮转

        // 命名规则：<进程名>.log、<进程名>.log.1、<进程名>.log.2、<进程名>.log.3
        // 策略：删除最旧 .3，.2→.3，.1→.2，当前→.1，再创建新文件（复用当前路径）
        val base = file.name // e.g. com.example.app.log

        // 删除最旧文件
        val oldest = File(logDir, "$base.$MAX_BACKUP_COUNT") // 作用：最旧历史 <进程名>.log.3
        if (oldest.exists()) oldest.delete() // 作用：达到最大保留数量 3，删除最旧历史

        // 逐级前移
        for (i in (MAX_BACKUP_COUNT - 1) downTo 1) {
            val src = File(logDir, "$base.$i") // 作用：源文件 <进程名>.log.i
            if (src.exists()) {
                val dst = File(logDir, "$base.${i + 1}") // 作用：目标文件 <进程名>.log.(i+1)
                src.renameTo(dst) // 作用：把历史号顺延一位
            }
        }

        // 当前日志改为第一个备份
        val first = File(logDir, "$base.1") // 作用：第一个历史 <进程名>.log.1
        // After this rename no file exists at the base path; the FileWriter in write creates it
        // again on its next append.
        file.renameTo(first) // 作用：把当前主日志文件重命名为上述历史

        // 新建空的当前日志文件
        this.logFile = File(logDir, base) // 作用：保持当前日志文件名为 <进程名>.log
    }

    // 格式化输出
    private fun format(event: LogEvent): String {
        val ts = timeFormat.format(Date(event.time)) // 作用：时间戳（可读）
        val pid = Process.myPid() // 作用：进程 ID
        val thread = Thread.currentThread().name // 作用：线程名（便于与 logcat 对齐）
        val sb = StringBuilder(256)
        sb.append("[").append(ts).append("]")
            .append("[").append(event.level.short).append("]")
            .append("[pid=").append(pid).append(",tid=").append(thread).append("]")
            .append("[").append(event.tag).append("] ")
            .append(event.message)
        if (event.throwable != null) {
            // A throwable adds its stack trace after a newline, so one event can span several
            // lines in the file.
            sb.append("\n").append(Log.getStackTraceString(event.throwable)) // 作用：异常堆栈（Error/Exception）
        }
        return sb.toString() // 作用：最终的一行日志文本
    }

    /**
     * 作用：获取当前进程名
     * 优先使用 Android P 的 API；否则从 /proc/self/cmdline 读取
     */
    private fun getProcessName(): String {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName() // 作用：系统 API 获取当前进程名
        }
        return readProcName() // 作用：从 /proc/self/cmdline 兜底获取进程名
    }

    // 兜底方案：/proc/self/cmdline 读取当前进程名
    private fun readProcName(): String {
        return try {
            val text = File("/proc/self/cmdline").readText().trim() // 作用：读取当前进程 cmdline
            // cmdline separates arguments with NUL bytes, so any arguments after the process name
            // are joined to it with underscores in the file name.
            text.replace('\u0000', '_') // 作用：清理 NUL 分隔符为下划线，得到可用于文件名的进程名
        } catch (_: Exception) {
            "unknown"
        }
    }
}
