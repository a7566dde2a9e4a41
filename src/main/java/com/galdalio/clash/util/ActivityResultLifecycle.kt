package com.galdalio.clash.util

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

/**
 * A lifecycle for one activity-result request: created, started by the block once it has
 * registered, and destroyed (unregistering it) when the block returns.
 */
class ActivityResultLifecycle : LifecycleOwner {
    private val registry = LifecycleRegistry(this).apply { currentState = Lifecycle.State.CREATED }

    override val lifecycle: Lifecycle get() = registry

    suspend fun <T> use(block: suspend (lifecycle: ActivityResultLifecycle, start: () -> Unit) -> T): T {
        return try {
            block(this) { registry.currentState = Lifecycle.State.STARTED }
        } finally {
            registry.currentState = Lifecycle.State.DESTROYED
        }
    }
}
