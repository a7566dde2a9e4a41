package com.galdalio.clash.listener

import com.galdalio.clash.net.http.entity.Activity_

/** Row clicks of the old activities list (com.pelvarel.vpn GetActivityAdapter). */
interface MyAdapterListener {
    fun onMyItemChildClickListener(itemBean: Activity_)
}
