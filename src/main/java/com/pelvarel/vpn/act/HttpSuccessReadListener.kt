/*
 * When the notice is marked as read, stores the data's notice and downloadUrl in MMKV under
 * have_read and have_download_read, then dismisses the dialog.
 */
package com.pelvarel.vpn.act

import com.galdalio.clash.net.http.entity.PhDownloadUrlData
import com.galdalio.clash.view.dialog.DialogNotice
import com.tencent.mmkv.MMKV

private class HttpSuccessReadListener(private val data: PhDownloadUrlData, private val notice: DialogNotice) : DialogNotice.OnReadClickListener {
    override fun onReadClick() {
        MMKV.defaultMMKV().encode("have_read", data.notice)
        MMKV.defaultMMKV().encode("have_download_read", data.downloadUrl)
        notice.dismiss()
    }

}
