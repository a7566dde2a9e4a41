package com.galdalio.clash.levellog

/**
 * 作用：日志等级
 * short 是写入日志文件的一个字母
 */
enum class LogLevel(val short: String) {
    INFO("I"),
    ERROR("E")
}
