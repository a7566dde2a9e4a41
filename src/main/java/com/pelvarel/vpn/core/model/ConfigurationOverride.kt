package com.pelvarel.vpn.core.model

/** Settings laid over the loaded config; null = the config's own value. */
class ConfigurationOverride(var mode: TunnelState.Mode? = null)
