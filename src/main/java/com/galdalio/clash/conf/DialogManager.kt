/*
 * Shows dialogs one at a time in arrival order: enqueue appends a dialog and tries to show it, and
 * each dismissal clears the showing flag and shows the next one.
 */
package com.galdalio.clash.conf

import android.app.Dialog

object DialogManager {
    private val queue = mutableListOf<Dialog>()
    private var showing = false

    fun enqueue(dialog: Dialog) {
        queue.add(dialog)
        tryShowNext()
    }

    private fun tryShowNext() {
        if (showing || queue.isEmpty()) return
        val d = queue.removeAt(0)
        showing = true
        // This replaces any dismiss listener set earlier. clear() leaves the current dialog up, so
        // showing stays true until it is dismissed.
        d.setOnDismissListener {
            showing = false
            tryShowNext()
        }
        d.show()
    }

    fun clear() {
        queue.clear()
    }

}
