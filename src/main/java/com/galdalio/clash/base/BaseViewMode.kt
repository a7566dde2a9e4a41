package com.galdalio.clash.base

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs each request off the main thread and posts Loading, then Success or Failure, to
 * statusData on the main thread, so that no state is lost between the two.
 */
open class BaseViewMode : ViewModel() {

    val statusData = MutableLiveData<HttpStatus>()

    fun <T> doAsync(requestType: HttpReqType, block: suspend () -> T) =
        request(requestType, 0L) { block() }

    /** The block returns the decrypted JSON text, which is read into clazz. */
    fun <T> doAsyncEncodeStr(reqType: HttpReqType, clazz: Class<T>, block: suspend () -> String) =
        request(reqType, 0L) { Gson().fromJson(block(), clazz) }

    /** The block reports its own result; only Loading and an uncaught failure are posted. */
    fun doAsyncNoNeedReturn(reqType: HttpReqType, block: suspend () -> Unit) {
        viewModelScope.launch {
            statusData.value = HttpStatus.Loading(reqType)
            try {
                withContext(Dispatchers.IO) { block() }
            } catch (e: Exception) {
                statusData.value = HttpStatus.Failure(reqType, e.message)
            }
        }
    }

    fun doAsyncDelay(reqType: HttpReqType, delayMillis: Long, block: suspend () -> Any?) =
        request(reqType, delayMillis, block)

    private fun request(reqType: HttpReqType, delayMillis: Long, block: suspend () -> Any?) {
        viewModelScope.launch {
            statusData.value = HttpStatus.Loading(reqType)
            try {
                delay(delayMillis)
                val rsp = withContext(Dispatchers.IO) { block() }
                statusData.value = HttpStatus.Success(reqType, rsp)
            } catch (e: Exception) {
                statusData.value = HttpStatus.Failure(reqType, e.message)
            }
        }
    }
}
