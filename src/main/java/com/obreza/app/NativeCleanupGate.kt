/*
 * Turns a failed or stalled native cleanup into a NativeCleanupException. Cleanup reports released
 * or failed, and await checks that flag and then waits behind queued executor work using a no-op
 * marker task.
 */
package com.obreza.app

import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean

class NativeCleanupGate(private val executor: ExecutorService) {
    private val unhealthy = AtomicBoolean(false)

    fun released() {
        unhealthy.set(false)
    }

    fun failed() {
        unhealthy.set(true)
    }

    fun await(timeoutMs: Long = 10_000) {
        if (unhealthy.get()) throw NativeCleanupException()
        // On an executor that runs tasks one at a time in order, the marker finishes only after
        // every earlier task.
        val marker = executor.submit { }
        try {
            marker.get(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (_: TimeoutException) {
            unhealthy.set(true)
            throw NativeCleanupException()
        } finally {
            // A timed-out marker is cancelled so it never runs later; the flag stays set until
            // released is called.
            if (!marker.isDone) marker.cancel(false)
        }
    }
}
