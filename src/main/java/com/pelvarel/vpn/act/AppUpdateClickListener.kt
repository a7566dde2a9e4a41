/*
 * Handles the confirm and cancel buttons of an app-version dialog, choosing between installing,
 * showing a toast and downloading from shared flags. The Ref holders are shared with whoever
 * builds the listener, so isDownloading, isFinish and downFilePath keep their values across
 * clicks. The first click starts mainAtyVM.downLoadFile, progress callbacks update the dialog's
 * bar and label, and finish stores the path and installs it.
 */
package com.pelvarel.vpn.act

import com.galdalio.clash.act.NewMainActivity
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.pelvarel.vpn.R
import com.pelvarel.vpn.common.log.Log
import com.galdalio.clash.listener.DownLoadListener
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.dialog.DialogAppVersion
import kotlinx.coroutines.async
import kotlin.jvm.internal.Ref

private class AppUpdateClickListener(private val isFinish: Ref.BooleanRef, private val activity: NewMainActivity, private val downFilePath: Ref.ObjectRef<String>, private val isDownloading: Ref.BooleanRef, private val url: String) : DialogAppVersion.OnClickListener {
    override fun ok(tvDown: TextView, pbDown: ProgressBar) {
        if (isFinish.element) {
            // The non-null assertion expects the finish callback to have stored a path along with
            // setting isFinish.
            activity.installApk(downFilePath.element!!)
        } else if (isDownloading.element) {
            val toastStr: String = activity.resources.getString(R.string.downloading)
            RxToast.info(toastStr)
        } else {
            // 这里开始下载
            isDownloading.element = true
            activity.mainAtyVM.downLoadFile(
                url,
                object : DownLoadListener {
                    override fun loading(progress: Int) {
                        // Runs the UI update in the activity's lifecycle scope on the main thread;
                        // a progress of 45 shows the download string followed by 45%.
                        activity.lifecycleScope.async {
                            pbDown.progress = progress
                            tvDown.text = activity.resources.getString(R.string.download) + progress + "%"
                        }
                    }

                    override fun finish(path: String) {
                        Log.d("down finish path==>$path")
                        isFinish.element = true
                        downFilePath.element = path
                        activity.installApk(path)
                    }

                    // Clears isDownloading, so the next click starts the download again.
                    override fun error(msg: String) {
                        Log.d("down error msg==>$msg")
                        isDownloading.element = false
                    }
                },
            )
        }
    }

    /**
     * Cancelling does nothing here, so a running download continues and its flags stay as they
     * are.
     */
    override fun cancel() {
    }
}
