package com.pelvarel.vpn.service.remote

import com.pelvarel.vpn.core.Clash
import com.pelvarel.vpn.core.model.ConfigurationOverride

interface IClashManager {
    /** The API's AES key, derived by the engine from the app's signing-certificate digest. */
    fun getSS1(signature: String): String

    /** The API's AES IV. */
    fun getSS2(signature: String): String

    fun getRegisterKey(signature: String): String
    fun getRegisterKiv(signature: String): String

    fun queryProxyGroupNames(excludeNotSelectable: Boolean): List<String>
    fun queryOverride(slot: Clash.OverrideSlot): ConfigurationOverride
    fun patchOverride(slot: Clash.OverrideSlot, configurationOverride: ConfigurationOverride)
    fun patchSelector(group: String, name: String): Boolean
}

/** The manager as handed across the service boundary; in this process it is the manager itself. */
fun IClashManager.wrap(): IClashManager = this
