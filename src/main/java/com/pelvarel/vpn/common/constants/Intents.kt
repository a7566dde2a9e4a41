package com.pelvarel.vpn.common.constants

/** Broadcast actions of the library; receivers are package-scoped (senders call setPackage). */
object Intents {
    private const val PREFIX = "com.pelvarel.vpn.intent.action."

    const val ACTION_CLASH_STARTED = PREFIX + "CLASH_STARTED"
    const val ACTION_CLASH_STOPPED = PREFIX + "CLASH_STOPPED"
    const val ACTION_CLASH_REQUEST_STOP = PREFIX + "CLASH_REQUEST_STOP"
    const val ACTION_OVERRIDE_CHANGED = PREFIX + "OVERRIDE_CHANGED"
    const val ACTION_NODE_LIST = PREFIX + "NODE_LIST"

    /** Extra "mode": true = Global, false = Rule. */
    const val ACTION_Glo_Mode = PREFIX + "GLO_MODE"
}
