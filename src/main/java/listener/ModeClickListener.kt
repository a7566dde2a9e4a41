package listener

import android.view.View
import com.galdalio.clash.R
import com.galdalio.clash.act.AccessPopupWindow
import com.galdalio.clash.act.ConnectionModeActivity

/**
 * The clicks of the connection-mode screen, told apart by index: 0 back, 1 global mode,
 * 2 intelligent mode, 3 the application-mode popup. 4 (access control) has no screen to open.
 */
class ModeClickListener(private val activity: ConnectionModeActivity, private val index: Int) :
    View.OnClickListener {

    override fun onClick(v: View?) {
        when (index) {
            0 -> activity.finish()
            1 -> activity.setProxyMode(ConnectionModeActivity.ProxyMode.GLOBAL)
            2 -> activity.setProxyMode(ConnectionModeActivity.ProxyMode.PAC)
            3 -> {
                activity.accessPopup = AccessPopupWindow(activity, R.layout.access_popup_layout)
                activity.accessPopup.showAsDropDown(v)
            }
        }
    }
}
