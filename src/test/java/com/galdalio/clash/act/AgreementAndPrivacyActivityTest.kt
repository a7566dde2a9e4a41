/*
 * Checks under Robolectric that AgreementAndPrivacyActivity shows the string resource chosen by
 * its "agreement" extra, for both values it accepts.
 */
package com.galdalio.clash.act

import android.content.Intent
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.galdalio.clash.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AgreementAndPrivacyActivityTest {

    /** The extra "agreement" picks the text shown: the privacy policy or the user agreement. */
    @Test
    fun showsTheAgreementNamedByTheExtra() {
        // Each pair maps an extra value to the string resource expected in the content view, and
        // both go through the same build-and-assert steps.
        for ((extra, text) in listOf("privacy_agreement" to R.string.acct_privacy_agreement_text, "user_agreement" to R.string.acct_user_agreement_text)) {
            val intent = Intent(RuntimeEnvironment.getApplication(), AgreementAndPrivacyActivity::class.java)
                .putExtra("agreement", extra)
            // setup() runs create, start and resume, so the text is bound before the view is read.
            val activity = Robolectric.buildActivity(AgreementAndPrivacyActivity::class.java, intent).setup().get()
            assertEquals(activity.getString(text), activity.findViewById<TextView>(R.id.tv_agreement_content).text.toString())
        }
    }
}
