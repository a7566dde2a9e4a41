/*
 * Chooses between two actions depending on isGlobal. When it is true and Clash is running, it only
 * refreshes the node list. Otherwise it switches the running Clash session to rule mode and
 * reapplies the node name saved in MMKV through the binder held in NewMainActivity.clashBinder. It
 * returns without changes when Clash is not running, no binder is bound, no proxy groups exist or
 * no node name is saved.
 */
package com.pelvarel.vpn.act

import com.galdalio.clash.act.NewMainActivity
import com.galdalio.clash.fragment.NewAccFragment
import android.text.TextUtils
import android.util.Log
import com.pelvarel.vpn.core.Clash
import com.pelvarel.vpn.core.model.ConfigurationOverride
import com.pelvarel.vpn.core.model.TunnelState
import com.pelvarel.vpn.service.remote.IClashManager
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.delay

private class CheckGloTask(
    private val isGlobal: Boolean,
    private val activity: NewMainActivity,
) {
    suspend fun run() {
        if (isGlobal) {
            if (NewAccFragment.clashRunning) {
                activity.getNodes()
            }
        } else {
            // 切换全局模式
            if (!NewAccFragment.clashRunning) return
            // 记得延迟
            delay(1000)
            val service: IClashManager? = NewMainActivity.clashBinder
            if (service == null) {
                return
            }
            // 查询可用节点
            val names: List<String> = service.queryProxyGroupNames(false)
            Log.i(activity.TAG, "checkGlo names==>$names")
            if (names.isEmpty()) return
            // 查询已选节点
            val name: String = MMKV.defaultMMKV().decodeString("node_select_name_key", "") ?: ""
            Log.i(activity.TAG, "selected_name ==>$name")
            if (TextUtils.isEmpty(name)) return
            // 切换模式
            val slot: Clash.OverrideSlot = Clash.OverrideSlot.Session
            val configOverride: ConfigurationOverride = service.queryOverride(slot)
            // Only the mode is changed; every other field of the queried session override is
            // written back as it was.
            configOverride.mode = TunnelState.Mode.Rule
            service.patchOverride(slot, configOverride)
            // 设置节点
            delay(500)
            // 默认节点
            var defNode: String = names[0]
            // Avoids the GLOBAL group when choosing the selector: names [GLOBAL, Proxy] select in
            // Proxy, while a lone [GLOBAL] keeps GLOBAL.
            if (names.size >= 2 && "GLOBAL" == defNode) {
                defNode = names[1]
            }
            service.patchSelector(defNode, name)
        }
    }
}
