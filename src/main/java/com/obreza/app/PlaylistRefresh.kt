package com.obreza.app

/**
 * How often a playlist source gets re-downloaded on its own. EVERY_LAUNCH has
 * a zero interval; MANUAL has none and is only refreshed on request.
 */
enum class PlaylistRefresh(val displayName: String, val intervalMs: Long?) {
    /**
     * Intervals are milliseconds, e.g. 6 × 60 × 60 × 1000 = 21,600,000 for six hours.
     */
    EVERY_LAUNCH("Every app launch", 0L),
    EVERY_SIX_HOURS("Every 6 hours", 6L * 60 * 60 * 1000),
    EVERY_TWELVE_HOURS("Every 12 hours", 12L * 60 * 60 * 1000),
    DAILY("Once a day", 24L * 60 * 60 * 1000),
    EVERY_TWO_DAYS("Every 2 days", 2L * 24 * 60 * 60 * 1000),
    WEEKLY("Once a week", 7L * 24 * 60 * 60 * 1000),
    MANUAL("Manual only", null)
}
