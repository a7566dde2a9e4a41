package com.galdalio.clash.net.http

/** What a view model posts to its screen for one request: loading, then success or failure. */
abstract class HttpStatus(val reqType: HttpReqType) {

    class Loading(reqType: HttpReqType) : HttpStatus(reqType)

    class Success(reqType: HttpReqType, val rsp: Any?) : HttpStatus(reqType)

    class Failure(reqType: HttpReqType, val msg: String?) : HttpStatus(reqType)
}
