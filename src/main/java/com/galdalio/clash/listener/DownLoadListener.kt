package com.galdalio.clash.listener

/** Progress of NetService.downloadFile; called on the download thread. */
interface DownLoadListener {
    fun loading(progress: Int)
    fun finish(path: String)
    fun error(msg: String)
}
