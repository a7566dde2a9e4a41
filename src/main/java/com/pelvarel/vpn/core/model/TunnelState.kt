/*
 * Engine proxy modes; their names are what the override slots store and parse back.
 */
package com.pelvarel.vpn.core.model

object TunnelState {
    enum class Mode { Direct, Global, Rule }
}
