/*
 * One process-wide Broadcasts that the service posts to and observers subscribe on.
 */
package com.pelvarel.vpn.remote

object Remote {
    val broadcasts = Broadcasts()
}
