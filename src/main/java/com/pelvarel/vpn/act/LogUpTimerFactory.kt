/*
 * Supplies a new java.util.Timer on each invoke call, as a no-argument function.
 */
package com.pelvarel.vpn.act

import java.util.Timer

private object LogUpTimerFactory : Function0<Timer> {
    override fun invoke(): Timer = Timer()
}
