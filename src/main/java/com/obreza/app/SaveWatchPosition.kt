package com.obreza.app

/**
 * Position and duration are in milliseconds. The caller supplies now, which is stored as
 * updatedAt.
 */
suspend fun saveWatchPosition(
    db: AppDatabase,
    historyChannel: Channel,
    pos: Long,
    dur: Long,
    now: Long
) {
    db.watchHistoryDao().savePosition(
        WatchHistory(
            url = historyChannel.streamUrl,
            title = historyChannel.name,
            logoUrl = historyChannel.logoUrl,
            type = historyChannel.videoType.name,
            positionMs = pos,
            durationMs = dur,
            updatedAt = now,
            groupTitle = historyChannel.groupTitle
        )
    )
}
