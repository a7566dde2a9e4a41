/*
 * Shows a sharing screen: it asks ShareAtyVM for share info for the remembered username and then
 * renders the result. The view model's statusData drives the UI: Loading opens a progress dialog,
 * Success either fills the text views and reveals the share button or shows a warning, and Failure
 * shows a warning. After a successful response, the share button sends the stored link through the
 * system share sheet.
 */
package com.pelvarel.vpn.act

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import com.pelvarel.vpn.R
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.AppShareInfoRsp
import com.galdalio.clash.util.Utils
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.dialog.RxDialogShapeLoading
import com.tencent.mmkv.MMKV

class ShareLinkActivity : BaseActivity() {
    private lateinit var ShareContent: TextView

    private lateinit var ShareBt: TextView

    private lateinit var TVLink: TextView

    private lateinit var IVBack: AppCompatImageView

    private lateinit var shareViewModel: ShareAtyVM

    /**
     * Holds the link from the last successful response; shareText appends it to the share message.
     */
    private var shareUrl : String? = ""

    private lateinit var rxDialogShapeLoading: RxDialogShapeLoading
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.share_link_layout)
        // initView must run first because the statusData observer writes into the views it
        // assigns.
        initView()
        initData()
    }

    private fun initData() {
        shareViewModel = ViewModelProvider(this)[ShareAtyVM::class.java]

        // If no username is stored, share is never called, so the screen keeps its layout
        // defaults.
        val username = MMKV.defaultMMKV().decodeString("remember_username")
        username?.let {
            shareViewModel.share(it)
        }

        shareViewModel.statusData.observe(this) {
            if (it is HttpStatus.Loading) {
                // Each Loading status builds a new dialog, and Success or Failure cancels the most
                // recent one.
                rxDialogShapeLoading = RxDialogShapeLoading(this)
                rxDialogShapeLoading.setMessage(resources.getString(R.string.GettingSharedInformation))
                rxDialogShapeLoading.show()
            } else if (it is HttpStatus.Success) {
                rxDialogShapeLoading.cancel()
                val shareInfoRsp = it.rsp as AppShareInfoRsp
                // Only code 1000 fills the views and shows ShareBt; any other code shows a warning
                // with the server's message.
                when (shareInfoRsp.code) {
                    1000 -> {
                        ShareContent.text = shareInfoRsp.data?.shareInfo
                        TVLink.text = shareInfoRsp.data?.shareUrl.toString()
                        shareUrl = shareInfoRsp.data?.shareUrl
                        ShareBt.visibility = View.VISIBLE
                    }
                    else -> {
                        RxToast.warning(resources.getString(R.string.FailedSharedInformation) + shareInfoRsp.message)
                    }
                }
            } else if (it is HttpStatus.Failure) {
                RxToast.warning(resources.getString(R.string.FailedSharedInformationStr))
                rxDialogShapeLoading.cancel()
            }
        }
    }

    private fun initView() {
        findViewById<ConstraintLayout>(R.id.clTitle).let {
            // Pushes the title bar down by the status bar height so it starts below the status
            // bar.
            Utils.setLayoutMargins(
                it,
                0,
                Utils.getStatusBarHeight(this),
                0,
                0
            )
        }

        ShareContent = findViewById(R.id.ShareContent)
        ShareBt = findViewById(R.id.ShareBt)
        TVLink = findViewById(R.id.TVLink)


        IVBack = findViewById<AppCompatImageView>(R.id.IVBack)

        IVBack.setOnClickListener { finish() }

        ShareBt.setOnClickListener { shareText() }
    }


    fun shareText() {
        // The message is the ShareTxt string followed directly by shareUrl, with no separator.
        val shareText = resources.getString(R.string.ShareTxt) + shareUrl
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_TEXT, shareText)
        intent.type = "text/plain"
        // A null title lets the system chooser use its default heading.
        startActivity(Intent.createChooser(intent, null))
    }
}
