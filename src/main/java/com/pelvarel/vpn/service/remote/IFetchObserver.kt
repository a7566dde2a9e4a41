/*
 * A one-method callback that ProfileManager's fetch calls with each FetchStatus it reports.
 */
package com.pelvarel.vpn.service.remote

import com.pelvarel.vpn.core.model.FetchStatus

fun interface IFetchObserver {
    fun updateStatus(status: FetchStatus)
}
