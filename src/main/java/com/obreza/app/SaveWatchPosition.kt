/*
 * Stores the channel's playback position, duration and watch time as a WatchHistory record,
 * copying the channel's identifying fields and the enum name of its video type.
 */
package com.obreza.app

suspend fun saveWatchPosition(
    db: AppDatabase,
    historyChannel: Channel,
    pos: Long,
    dur: Long,
    now: Long
) {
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
