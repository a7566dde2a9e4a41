/*
 * Adapts an activity-result callback to a coroutine continuation, resuming the suspended caller
 * with the delivered result.
 */
package com.pelvarel.vpn.act

import androidx.activity.result.ActivityResultCallback
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

private class ActivityResultContinuationCallback<O : Any>(private val continuation: Continuation<O>) : ActivityResultCallback<O> {
    override fun onActivityResult(result: O) {
        continuation.resume(result)
    }
}
