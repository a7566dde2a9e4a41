package request

import com.galdalio.clash.net.http.HttpApi

/** The request block of BZYWebViewVM.wxCheckPayStatus: asks the paid state of an order. */
class ApiRequestBlock(
    private val api: HttpApi,
    private val params: Map<String, Any?>,
    @Suppress("UNUSED_PARAMETER") continuation: Any?,
) : suspend () -> Any? {

    override suspend fun invoke(): Any? = api.wxPayStatus(params)
}
