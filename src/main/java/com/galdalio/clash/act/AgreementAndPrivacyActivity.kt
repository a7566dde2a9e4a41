package com.galdalio.clash.act

import android.os.Bundle
import android.widget.TextView
import com.galdalio.clash.R
import com.galdalio.clash.base.BaseActivity

/**
 * Shows the agreement named by the extra "agreement": "privacy_agreement" for the privacy policy,
 * anything else ("user_agreement") for the user agreement.
 */
class AgreementAndPrivacyActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_agreement)
        val isPrivacy = intent.getStringExtra("agreement") == "privacy_agreement"
        showTitleBar(getString(if (isPrivacy) R.string.acct_privacy_agreement_title else R.string.acct_user_agreement_title))
        findViewById<TextView>(R.id.tv_agreement_content).setText(
            if (isPrivacy) R.string.acct_privacy_agreement_text else R.string.acct_user_agreement_text
        )
    }
}
