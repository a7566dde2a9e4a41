/*
 * Plain-function form of the Context extension stopClashService, for callers holding a context.
 */
package com.galdalio.clash.util

import android.content.Context

fun stopClashService(context: Context) = context.stopClashService()
