/*
 * Handles a MineInfoActivity click chosen by index. Index 1 logs out: it stops the heartbeat,
 * removes both stored tokens and opens the login screen in a fresh task.
 */
package listener

import android.content.Intent
import android.view.View
import com.galdalio.clash.act.ChangePwdActivity
import com.galdalio.clash.act.ForGetPwdActivity
import com.galdalio.clash.act.LoginActivity
import com.galdalio.clash.act.MineInfoActivity
import com.tencent.mmkv.MMKV

/**
 * The clicks of MineInfoActivity, told apart by index: 0 back, 1 switch account (log out to the
 * login screen), 2 change password, 3 forgotten password.
 */
class MineInfoClickListener(private val activity: MineInfoActivity, private val index: Int) : View.OnClickListener {

    override fun onClick(v: View?) {
        // An index other than 0 to 3 does nothing.
        when (index) {
            0 -> activity.finish()
            1 -> {
                activity.mainAtyVM.stopHeartBeat()
                MMKV.defaultMMKV().removeValueForKey("ph_token")
                MMKV.defaultMMKV().removeValueForKey("token")
                val intent = Intent(activity, LoginActivity::class.java)
                // CLEAR_TASK together with NEW_TASK empties the back stack, so Back cannot return
                // to the logged-in screens.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                activity.startActivity(intent)
                activity.finish()
            }
            2 -> activity.startActivity(Intent(activity, ChangePwdActivity::class.java))
            3 -> activity.startActivity(Intent(activity, ForGetPwdActivity::class.java))
        }
    }
}
