package com.galdalio.clash.act

import com.galdalio.clash.base.BaseViewMode
import com.galdalio.clash.net.http.HttpReqType

/**
 * Fetches the airport nodes again: the managed profile is re-fetched from the current
 * subscription url, and the nodes then arrive with ACTION_NODE_LIST.
 */
class ChangeNodeVM : BaseViewMode() {

    fun getAirNodes() {
        val url = NewMainActivity.subUrl ?: ""
        doAsync(HttpReqType.GET_AIRNODES) {
            NewMainActivity.setSub2(url)
        }
    }
}
