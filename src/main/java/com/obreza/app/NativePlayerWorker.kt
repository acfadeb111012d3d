/*
 * Confines native player work to one daemon thread, so every call, suspending or not, runs in
 * submission order on that thread. retire runs cleanup there, logs any failure and the time taken,
 * and marks the gate released or failed. awaitIdle then waits for the queue to drain, or throws
 * once cleanup has failed or stalled.
 */
package com.obreza.app

import android.os.SystemClock
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext

object NativePlayerWorker {
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "vlc-native-owner").apply { isDaemon = true }
    }

    private val gate = NativeCleanupGate(executor)
    val dispatcher = executor.asCoroutineDispatcher()

    suspend fun <T> submit(block: () -> T): T = withContext(dispatcher) { block() }

    fun execute(block: () -> Unit) {
        executor.execute(block)
    }

    fun retire(block: () -> Unit) {
        executor.execute {
            val startedAt = SystemClock.elapsedRealtime()
            val result = runCatching(block)
            result.exceptionOrNull()?.let {
                AppDiagnostics.record(
                    "PLAYBACK_ERROR",
                    "error",
                    "Native player cleanup failed",
                    it,
                    mapOf("engine" to "VLC", "stage" to "cleanup")
                )
            }
            if (result.isSuccess) gate.released() else gate.failed()
            AppDiagnostics.breadcrumb(
                "VLC cleanup completed in ${SystemClock.elapsedRealtime() - startedAt} ms"
            )
        }
    }

    /**
     * Waits on the IO dispatcher because waiting on the worker thread itself would block on a
     * marker queued behind it.
     */
    suspend fun awaitIdle() = withContext(Dispatchers.IO) { gate.await() }
}
