package com.galdalio.clash.util

import android.content.Context

/** The UI's own settings, kept apart from the service's (ServiceStore) in their own file. */
class UiStore(context: Context) {
    private val store = context.getSharedPreferences("ui", Context.MODE_PRIVATE)
}
