package com.galdalio.clash.levellog

/**
 * 作用：日志事件模型
 * 携带单条日志所需的最小信息，用于异步写入
 */
data class LogEvent(
    val time: Long,
    val level: LogLevel,
    val tag: String,
    val message: String,
    val throwable: Throwable? = null
)
