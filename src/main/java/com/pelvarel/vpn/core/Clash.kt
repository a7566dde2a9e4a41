package com.pelvarel.vpn.core

import com.pelvarel.vpn.core.bridge.Bridge
import com.pelvarel.vpn.core.model.ConfigurationOverride
import com.pelvarel.vpn.core.model.TunnelState
import java.io.File
import java.io.FileDescriptor

/** The proxy engine, reached through its native bridge. */
object Clash {
    enum class OverrideSlot { Persist, Session }

    /** Loads a Clash config; returns why it failed, or null. */
    fun load(config: File): String? = Bridge.nativeLoad(config.absolutePath)

    fun queryGroupNames(excludeNotSelectable: Boolean): List<String> =
        Bridge.nativeQueryGroupNames(excludeNotSelectable)

    fun queryGroup(name: String): Bridge.ProxyGroup? = Bridge.nativeQueryGroup(name)

    fun queryOverride(slot: OverrideSlot): ConfigurationOverride =
        ConfigurationOverride(Bridge.nativeReadOverride(slot.ordinal)?.let { TunnelState.Mode.valueOf(it) })

    fun patchOverride(slot: OverrideSlot, configurationOverride: ConfigurationOverride) {
        Bridge.nativeWriteOverride(slot.ordinal, configurationOverride.mode?.name)
    }

    fun patchSelector(group: String, name: String): Boolean = Bridge.nativePatchSelector(group, name)

    /** Starts the engine on the tun device [tun]; returns why it failed, or null. */
    fun start(tun: FileDescriptor): String? = Bridge.nativeStart(tun)

    fun stop() {
        Bridge.nativeStop()
    }
}
