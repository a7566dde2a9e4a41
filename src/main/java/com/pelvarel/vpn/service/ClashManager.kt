/*
 * Implements IClashManager by forwarding to the engine facade Clash and the native bridge. The
 * four key getters derive values from one signature, told apart only by the slot index 0 to 3.
 * patchOverride also announces each change with a broadcast kept inside this app.
 */
package com.pelvarel.vpn.service

import android.content.Context
import android.content.Intent
import com.pelvarel.vpn.common.constants.Intents
import com.pelvarel.vpn.core.Clash
import com.pelvarel.vpn.core.bridge.Bridge
import com.pelvarel.vpn.core.model.ConfigurationOverride
import com.pelvarel.vpn.service.remote.IClashManager

class ClashManager(private val context: Context) : IClashManager {
    /**
     * Index 0 here; the others use 1, 2 and 3.
     */
    override fun getSS1(signature: String) = Bridge.nativeDeriveKey(signature, 0)
    override fun getSS2(signature: String) = Bridge.nativeDeriveKey(signature, 1)
    override fun getRegisterKey(signature: String) = Bridge.nativeDeriveKey(signature, 2)
    override fun getRegisterKiv(signature: String) = Bridge.nativeDeriveKey(signature, 3)

    override fun queryProxyGroupNames(excludeNotSelectable: Boolean) =
        Clash.queryGroupNames(excludeNotSelectable)

    override fun queryOverride(slot: Clash.OverrideSlot) = Clash.queryOverride(slot)

    override fun patchOverride(slot: Clash.OverrideSlot, configurationOverride: ConfigurationOverride) {
        Clash.patchOverride(slot, configurationOverride)
        // Sent after the write, so receivers that read the override see the new value.
        context.sendBroadcast(Intent(Intents.ACTION_OVERRIDE_CHANGED).setPackage(context.packageName))
    }

    override fun patchSelector(group: String, name: String) = Clash.patchSelector(group, name)
}
