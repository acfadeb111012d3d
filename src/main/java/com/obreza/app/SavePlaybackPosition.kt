/*
 * Saves one watch-history row for a channel through the DAO's savePosition. The row copies the
 * channel's stream URL, name, logo, group and type name, plus the given position, duration and
 * timestamp. Because the DAO call suspends, it must run from a coroutine.
 */
package com.obreza.app

internal class SavePlaybackPosition(
    private val db: AppDatabase,
    private val historyChannel: Channel,
    private val pos: Long,
    private val dur: Long,
    private val now: Long
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        db.watchHistoryDao().savePosition(
            WatchHistory(
                streamUrl = historyChannel.streamUrl,
                name = historyChannel.name,
                logoUrl = historyChannel.logoUrl,
                videoType = historyChannel.videoType.name,
                playbackPositionMs = pos,
                durationMs = dur,
                lastWatchedAt = now,
                groupTitle = historyChannel.groupTitle
            )
        )
    }
}
