package com.galdalio.clash.listener

import com.galdalio.clash.entity.ClashNodebBean
import okhttp3.Response

/**
 * Result of the old subscription fetch (pelvarel AccelerateViewModel.get_Node_Other): the parsed
 * proxies, or the unsuccessful response.
 */
interface AsyncCallBackListener {
    fun suc(nodes: MutableList<ClashNodebBean>)
    fun failed(response: Response)
}
