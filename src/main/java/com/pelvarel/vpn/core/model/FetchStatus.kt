package com.pelvarel.vpn.core.model

/** Progress of a profile fetch: 0..100, or -1 when it failed (then args[0] says why). */
data class FetchStatus(val args: List<String>, val progress: Int)
