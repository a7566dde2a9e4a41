package listener

import android.view.View
import com.galdalio.clash.R
import com.galdalio.clash.act.AccessPopupWindow
import com.galdalio.clash.act.ConnectionModeActivity
import com.tencent.mmkv.MMKV

/**
 * A row of the application-mode popup; index 0 all apps, 1 chosen apps, 2 excluded apps. Stores
 * the choice as "ApplicationMode", shows it on the mode screen and closes the popup.
 */
class PopupItemClickListener(
    private val activity: ConnectionModeActivity,
    private val popup: AccessPopupWindow,
    private val index: Int
) : View.OnClickListener {

    override fun onClick(v: View?) {
        val mode = arrayOf("AllApp", "ChooseApp", "noChooseApp")[index]
        val text = arrayOf(R.string.allow_all_apps, R.string.allow_selected_apps, R.string.deny_selected_apps)[index]
        MMKV.defaultMMKV().encode("ApplicationMode", mode)
        activity.tbApplicationMode.setText(text)
        popup.dismiss()
    }
}
