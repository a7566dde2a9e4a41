package com.galdalio.clash.net.http.entity

/** Google Play commodities: data lists each id with its product key. */
data class GPParamData(val code: Int = 0, val message: String? = null, val data: List<GPData>? = null) : BaseRsp

data class GPData(val id: Int? = null, val goodsKey: String? = null)

/** A Google Play order, or its verification: data.id is the order id. */
data class GPOrderParamData(val code: Int = 0, val message: String? = null, val data: GPOrder = GPOrder()) : BaseRsp

data class GPOrder(val id: Int? = null)
