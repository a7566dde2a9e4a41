package com.galdalio.clash.levellog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 作用：日志事件调度器
 * 异步把 LogEvent 交给 LogFileWriter 写入文件
 */
object LogDispatcher {

    // 使用 IO 线程池，持续消费并写文件
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * 入队一条日志事件
     */
    fun enqueue(event: LogEvent) {
        // Each event gets its own coroutine, so write order isn't guaranteed; SupervisorJob keeps
        // failed writes isolated.
        scope.launch {
            LogFileWriter.write(event)
        }
    }
}
