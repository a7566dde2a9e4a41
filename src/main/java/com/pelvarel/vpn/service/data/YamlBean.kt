/*
 * Immutable data records grouped in an empty outer class; Config holds a list of YamlProxy
 * entries.
 */
package com.pelvarel.vpn.service.data

class YamlBean {

    data class YamlProxy(
        val name: String,
        val type: String,
        val server: String,
        val port: Int,
        val cipher: String,
        val password: String,
        val udp: Boolean
    )

    /**
     * Every field has a default, so Config() with no arguments gives zero, false, blank or empty
     * values.
     */
    data class Config(
        val mixedPort: Int = 0,
        val allowLan: Boolean = false,
        val bindAddress: String = "",
        val mode: String = "",
        val logLevel: String = "",
        val externalController: String = "",
        val dns: Map<String, Any> = emptyMap(),
        val proxies: List<YamlProxy> = emptyList(),
    )

}
