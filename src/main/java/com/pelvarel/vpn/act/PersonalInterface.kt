/*
 * Shows the user's account screen. It fills in the expiry date, username and account status, and
 * turns each row into a link to another screen, a dialog or an action. onCreate inflates the
 * layout and then runs initView before initData. initData writes into lateinit views that only
 * initView assigns, so swapping the two calls would throw an uninitialized-property error. The
 * username and the isPerfect flag are read from the default MMKV store, which this screen shares
 * with other screens.
 */
package com.pelvarel.vpn.act

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.pelvarel.vpn.R
import com.galdalio.clash.act.BandPhoneActivity
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.util.CommonUtils
import com.galdalio.clash.util.Utils
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.dialog.DialogBandChoose
import com.galdalio.clash.view.dialog.DialogNotice
import com.tencent.mmkv.MMKV

class PersonalInterface : BaseActivity() {
    /**
     * Tag used for the Log call that records the expiry date this screen received.
     */
    private val TAG = "PersonalInterface"
    private lateinit var userNumber: TextView
    private lateinit var userState: TextView
    private lateinit var ClRecharge: ConstraintLayout
    private lateinit var ClSetting: ConstraintLayout
    private lateinit var ClShare: ConstraintLayout
    private lateinit var ClCustomerService: ConstraintLayout
    private lateinit var ClPreventLoss: ConstraintLayout
    private lateinit var ClNoticeLoss: ConstraintLayout
    private lateinit var ClPaperPlane: ConstraintLayout
    private lateinit var TVCancellation: TextView
    private lateinit var ClActivity: ConstraintLayout
    private lateinit var TVExpirationDate: TextView
    private lateinit var IVBack: AppCompatImageView

    /**
     * Runs inflate, then bind, then fill, because each step needs the one before it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.personal_interface_layout)
        initView()
        initData()
    }

    private fun initData() {
        // The expiry date comes only from the launching intent's "ExpirationDate" extra. When the
        // extra is absent, the string template prints the word null after the label.
        var sExpirationDate = intent.getStringExtra("ExpirationDate")
        Log.i(TAG, "ExpirationDate::$sExpirationDate")
        TVExpirationDate.text = "${resources.getString(R.string.expire_date)}：${sExpirationDate}"
        // decodeBool without a default gives false for a missing key. A fresh install therefore
        // takes the else branch and shows the VIP status text. Both branches show the same
        // remembered username and differ only in the status label.
        if (MMKV.defaultMMKV().decodeBool("isPerfect")) {
            userNumber.text = MMKV.defaultMMKV().decodeString("remember_username")
            userState.text = resources.getString(R.string.TemporaryUser)
        } else {
            userState.text = resources.getString(R.string.VIPUsers)
            userNumber.text = MMKV.defaultMMKV().decodeString("remember_username")
        }

    }

    private fun initView() {
        // Pushes the title bar down by the status bar height so it starts below the system status
        // bar.
        Utils.setLayoutMargins(findViewById(R.id.clTitle), 0, Utils.getStatusBarHeight(this), 0, 0)
        ClRecharge = findViewById(R.id.ClRecharge)
        ClSetting = findViewById(R.id.ClSetting)
        ClShare = findViewById(R.id.ClShare)
        ClCustomerService = findViewById(R.id.ClCustomerService)
        ClPreventLoss = findViewById(R.id.ClPreventLoss)
        ClNoticeLoss = findViewById(R.id.ClNoticeLoss)
        ClPaperPlane = findViewById(R.id.ClPaperPlane)
        TVCancellation = findViewById(R.id.TVCancellation)
        ClActivity = findViewById(R.id.ClActivity)
        TVExpirationDate = findViewById(R.id.TVExpirationDate)
        userNumber = findViewById(R.id.UserNumber)
        userState = findViewById(R.id.userState)
        IVBack = findViewById(R.id.IVBack)

        ClRecharge.setOnClickListener {
            startActivity(
                Intent(
                    this@PersonalInterface, GooglePayActivity::class.java
                )
            )

        }
        ClSetting.setOnClickListener {
            startActivity(
                Intent(
                    this@PersonalInterface, SetUpActivity::class.java
                )
            )
        }
        ClCustomerService.setOnClickListener {
            startActivity(
                Intent(
                    this@PersonalInterface, OnlineServiceActivity::class.java
                )
            )
        }
        ClPreventLoss.setOnClickListener {
            startActivity(
                Intent(
                    this@PersonalInterface, PreventLossActivity::class.java
                )
            )
        }
        ClShare.setOnClickListener {
            startActivity(
                Intent(
                    this@PersonalInterface, ShareLinkActivity::class.java
                )
            )
        }
        ClNoticeLoss.setOnClickListener {
            // With a default given, a missing key yields that default, so the !! here does not
            // throw on a first run. The message defaults to empty.
            var title = MMKV.defaultMMKV().decodeString("have_read", "暂无新通知")!!
            var message = MMKV.defaultMMKV().decodeString("have_download_read", "")!!
            var notice = DialogNotice(this, title, message)
            // The dialog closes only through its read button. Nothing here records that the notice
            // was read.
            notice.setOnReadClickListener(object : DialogNotice.OnReadClickListener {
                override fun onReadClick() {
                    notice.dismiss()
                }
            })
            notice.show()
        }
        ClPaperPlane.setOnClickListener {
            // Opens the fixed web address with ACTION_VIEW, which lets the system pick an app that
            // can handle it.
            val uri = Uri.parse("https://t.me/example_channel")
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = uri
            startActivity(intent)
        }
        TVCancellation.setOnClickListener {
            startActivity(
                Intent(
                    this@PersonalInterface, CancelAccountActivity::class.java
                )
            )
        }
        ClActivity.setOnClickListener {
            startActivity(Intent(this@PersonalInterface, ActivityPageActivity::class.java))
        }
        // Finishing returns to whichever screen started this one.
        IVBack.setOnClickListener {
            finish()
        }
        // Tapping the username copies the remembered username, read fresh from MMKV rather than
        // from the TextView, to the clipboard as plain text labelled "text", then shows a
        // confirmation toast.
        userNumber.setOnClickListener {
            val mAccount = MMKV.defaultMMKV().decodeString("remember_username")
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("text", mAccount)
            clipboard.setPrimaryClip(clip)
            RxToast.info(resources.getString(R.string.CopyToClipboard))
        }

    }

    private fun showBingDialogChoose() {
        val choose = DialogBandChoose(this)
        choose.setOnBandClickListener(object : DialogBandChoose.OnBandClickListener {
            override fun onBandClick(isPhone: Boolean) {
                val intent = Intent(CommonUtils.getApp(), BandPhoneActivity::class.java)
                intent.putExtra("isPhone", isPhone)
                startActivity(intent)
            }
        })
        choose.show()
    }
}
