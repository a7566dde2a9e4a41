/*
 * Switches the Clash session override to global mode. It then polls until the first proxy group is
 * GLOBAL and selects nodeName inside that group.
 */
package com.pelvarel.vpn.act

import com.galdalio.clash.act.NewMainActivity
import com.pelvarel.vpn.common.log.Log
import com.pelvarel.vpn.core.Clash
import com.pelvarel.vpn.core.model.ConfigurationOverride
import com.pelvarel.vpn.core.model.TunnelState
import com.pelvarel.vpn.service.remote.IClashManager
import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref

private class GetNodesGlobalTask(
    private val nodeName: Ref.ObjectRef<String>,
) {
    suspend fun run() {
        val binder: IClashManager? = NewMainActivity.clashBinder
        if (binder == null) {
            return
        }
        // 切换默认的为全局配置
        val slot: Clash.OverrideSlot = Clash.OverrideSlot.Session
        val configOverride: ConfigurationOverride = binder.queryOverride(slot)
        configOverride.mode = TunnelState.Mode.Global
        binder.patchOverride(slot, configOverride)
        // 切换后等待，再查询全局配置
        delay(3000)
        // After the three-second wait it checks up to four times, one second apart, and patches
        // the selector even if GLOBAL never appears.
        var i = 0
        while (i <= 3) {
            val proxyGroups: List<String> = binder.queryProxyGroupNames(false)
            if (proxyGroups.isNotEmpty() && proxyGroups[0] == "GLOBAL") {
                Log.d("repeat end")
                break
            }
            Log.d("repeat agent")
            i++
            delay(1000)
        }
        binder.patchSelector("GLOBAL", nodeName.element)
    }
}
