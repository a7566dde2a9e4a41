package com.galdalio.clash.view.dialog

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import com.galdalio.clash.R
import com.galdalio.clash.listener.DownLoadListener
import com.galdalio.clash.net.http.NetService
import com.galdalio.clash.view.RxToast

/**
 * New-version prompt: the release notes, an update button and an exit button ("exit" when the
 * update is forced, else "App_VERION_Str3", i.e. go on without it). It closes only through its
 * buttons. Update hands the download views to the listener's ok; exit reports the button's text,
 * then cancel and onSkipMainChoose.
 */
class DialogAppVersion(
    context: Context,
    content: String,
    url: String,
    private val isForce: Boolean,
    private val listener: OnClickListener
) : RxDialog(context) {

    /** Every callback has an empty default, so a caller overrides only those it needs. */
    interface OnClickListener {
        fun cancel() {}

        /**
         * Update pressed. By default the APK (the url the dialog keeps in tvDown's tag) is
         * downloaded once, its progress shown on pbDown/tvDown, and the file handed to
         * onInstallApk. A caller that downloads itself overrides this.
         */
        fun ok(tvDown: TextView, pbDown: ProgressBar) {
            val url = tvDown.tag as? String ?: return
            tvDown.tag = null
            val context = tvDown.context
            NetService.getInstances().downloadFile(url, object : DownLoadListener {
                override fun loading(progress: Int) {
                    pbDown.post {
                        pbDown.progress = progress
                        tvDown.text = context.getString(R.string.download) + "$progress%"
                    }
                }

                override fun finish(path: String) {
                    pbDown.post { onInstallApk(path) }
                }

                override fun error(msg: String) {
                    pbDown.post {
                        tvDown.tag = url
                        RxToast.error(msg)
                    }
                }
            })
        }

        fun onForceUpdate() {}
        fun onExitBtn(str: String?) {}
        fun onInstallApk(filePath: String?) {}
        fun onSkipMainChoose() {}
    }

    init {
        setContentView(R.layout.dialog_app_version)
        setCancelable(false)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        findViewById<TextView>(R.id.tv_content).text = content
        val tvDown = findViewById<TextView>(R.id.tv_down)
        val pbDown = findViewById<ProgressBar>(R.id.pb_down)
        tvDown.tag = url
        val butExit = findViewById<TextView>(R.id.but_exit)
        butExit.setText(if (isForce) R.string.exit else R.string.App_VERION_Str3)
        findViewById<TextView>(R.id.but_update).setOnClickListener {
            if (isForce) listener.onForceUpdate()
            tvDown.visibility = View.VISIBLE
            pbDown.visibility = View.VISIBLE
            listener.ok(tvDown, pbDown)
        }
        butExit.setOnClickListener {
            listener.onExitBtn(butExit.text.toString())
            listener.cancel()
            dismiss()
            listener.onSkipMainChoose()
        }
    }
}
