/*
 * Answers MainApplication's restart-button callbacks: cancel starts a new node fetch on the
 * activity, while enter does nothing.
 */
package com.galdalio.clash.act

import com.galdalio.clash.app.MainApplication

class RestartButtonListener(private val activity: ChangeNodeActivity) : MainApplication.OnRestartButtonListener {

    override fun cancelButton() {
        activity.doProfile(false)
    }

    override fun enterButton() {
    }
}
