// Stand-in for the native proxy core (the engine behind com.pelvarel.vpn.core.Clash). It loads the
// Clash YAML config the library fetched, answers proxy groups, the override and selector state, and
// "runs" without moving packets. Its key getters derive per-signature keys, as the native core does.
package com.pelvarel.vpn.core.bridge

import org.yaml.snakeyaml.Yaml
import java.io.File
import java.io.FileDescriptor
import java.security.MessageDigest

object Bridge {
    class ProxyGroup(val name: String, val type: String, val proxies: List<String>) {
        var now: String = proxies.firstOrNull().orEmpty()
    }

    private const val GLOBAL = "GLOBAL"
    private var groups = linkedMapOf<String, ProxyGroup>()
    private var configMode: String = "Rule"
    private val overrides = arrayOfNulls<String>(2)

    @Volatile
    var running = false
        private set

    /** Slot 0..3 = SS1, SS2, RegisterKey, RegisterKiv: a 16-character key derived from [signature]. */
    @JvmStatic
    fun nativeDeriveKey(signature: String, slot: Int): String {
        val digest = MessageDigest.getInstance("SHA-256").digest("$slot:${signature.lowercase()}".toByteArray())
        return digest.joinToString("") { "%02x".format(it) }.substring(0, 16)
    }

    @Synchronized
    fun nativeLoad(path: String): String? {
        val root = try {
            File(path).reader().use { Yaml().load<Any?>(it) } as? Map<*, *>
        } catch (e: Exception) {
            return "invalid config: ${e.message}"
        } ?: return "invalid config: not a mapping"
        val proxies = (root["proxies"] as? List<*>).orEmpty().mapNotNull { (it as? Map<*, *>)?.get("name")?.toString() }
        if (proxies.isEmpty()) return "config has no proxies"
        val loaded = linkedMapOf<String, ProxyGroup>()
        for (g in (root["proxy-groups"] as? List<*>).orEmpty()) {
            val m = g as? Map<*, *> ?: continue
            val name = m["name"]?.toString() ?: continue
            val members = (m["proxies"] as? List<*>).orEmpty().map { it.toString() }
            loaded[name] = ProxyGroup(name, m["type"]?.toString() ?: "select", members)
        }
        // Like Clash, GLOBAL selects among every group and proxy.
        loaded[GLOBAL] = ProxyGroup(GLOBAL, "select", loaded.keys.toList() + proxies)
        loaded.values.forEach { g -> groups[g.name]?.now?.takeIf { it in g.proxies }?.let { g.now = it } }
        groups = loaded
        configMode = (root["mode"]?.toString() ?: "rule").replaceFirstChar { it.uppercase() }
        return null
    }

    /** GLOBAL is listed (first) only in Global mode. */
    @Synchronized
    fun nativeQueryGroupNames(excludeNotSelectable: Boolean): List<String> =
        groups.values.filter { (it.name != GLOBAL || nativeMode() == "Global") && (!excludeNotSelectable || it.type == "select") }
            .sortedBy { it.name != GLOBAL }.map { it.name }

    @Synchronized
    fun nativeQueryGroup(name: String): ProxyGroup? = groups[name]

    fun nativeReadOverride(slot: Int): String? = overrides[slot]

    fun nativeWriteOverride(slot: Int, mode: String?) {
        overrides[slot] = mode
    }

    /** The mode in force: the session override, else the persisted one, else the config's. */
    fun nativeMode(): String = overrides[1] ?: overrides[0] ?: configMode

    @Synchronized
    fun nativePatchSelector(group: String, name: String): Boolean {
        val g = groups[group]?.takeIf { it.type == "select" && name in it.proxies } ?: return false
        g.now = name
        return true
    }

    @Synchronized
    fun nativeStart(tun: FileDescriptor): String? {
        if (groups.isEmpty()) return "no config loaded"
        running = true
        return null
    }

    fun nativeStop() {
        running = false
    }
}
