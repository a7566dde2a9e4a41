// Stand-in for the native proxy core (the engine behind com.pelvarel.vpn.core.Clash). It loads the
// Clash YAML config the library fetched, answers proxy groups, the override and selector state, and
// "runs" without moving packets. Its key getters derive per-signature keys, as the native core does.
package com.pelvarel.vpn.core.bridge

import java.security.MessageDigest

object Bridge {
    /** Slot 0..3 = SS1, SS2, RegisterKey, RegisterKiv: a 16-character key derived from [signature]. */
    @JvmStatic
    fun nativeDeriveKey(signature: String, slot: Int): String {
        val digest = MessageDigest.getInstance("SHA-256").digest("$slot:${signature.lowercase()}".toByteArray())
        return digest.joinToString("") { "%02x".format(it) }.substring(0, 16)
    }
}
