/*
 * Keeps a list of observers and hands each posted event to all of them on the main thread, in the
 * order the events were posted.
 */
package com.pelvarel.vpn.remote

import android.os.Handler
import android.os.Looper
import java.util.UUID

/** In-process events of the library's service, handed to the observers on the main thread. */
class Broadcasts {
    interface Observer {
        fun onServiceRecreated()
        fun onStarted()
        fun onStopped(cause: String?)
        fun onProfileChanged()
        fun onProfileUpdateCompleted(uuid: UUID?)
        fun onProfileUpdateFailed(uuid: UUID?, reason: String?)
        fun onProfileLoaded()
    }

    private val observers = mutableListOf<Observer>()
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Duplicates are kept: an observer added twice gets each event twice, and remove takes out one
     * entry.
     */
    fun addObserver(observer: Observer) {
        observers.add(observer)
    }

    fun removeObserver(observer: Observer) {
        observers.remove(observer)
    }

    internal fun post(event: Observer.() -> Unit) {
        // Iterates a copy, so observers may add or remove observers during delivery.
        handler.post { observers.toList().forEach(event) }
    }
}
