package com.obreza.app

/**
 * Limits automatic live-stream recovery by attempt count and time since the first failure.
 * A healthy period only resets the budget after playback has remained stable.
 */
class LiveRecoveryBudget(
    private val maximum: Int = 3,
    private val stableMs: Long = 30_000L,
    private val deadlineMs: Long = 90_000L
) {
    private var attempts = 0
    private var firstFailure: Long? = null
    private var healthySince: Long? = null

    fun interrupted() { healthySince = null }

    fun healthy(now: Long) {
        val since = healthySince ?: now
        healthySince = since
        if (now - since >= stableMs) {
            attempts = 0
            firstFailure = null
        }
    }

    fun nextDelay(now: Long): Long? {
        // A failure breaks any stable period, so the stable window restarts at the next healthy
        // call.
        interrupted()
        val started = firstFailure ?: now.also { firstFailure = it }
        // Null means stop recovering, once maximum attempts are used or deadlineMs has passed
        // since the first failure.
        if (attempts >= maximum || now - started >= deadlineMs) return null
        // 1 second, 2 seconds, then 4 seconds.
        return 1_000L shl attempts.also { attempts += 1 }
    }
}
