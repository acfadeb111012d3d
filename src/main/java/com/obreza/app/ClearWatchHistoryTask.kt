package com.obreza.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun clearWatchHistory(
    type: VideoType?,
    db: AppDatabase,
    activity: MainActivity,
) {
    // A null type clears the history of every video type.
    if (type == null) {
        db.watchHistoryDao().clearAll()
    } else {
        // Rows are matched by the enum constant's name, so renaming a constant changes which rows
        // match.
        db.watchHistoryDao().clearByType(type.name)
    }

    withContext(Dispatchers.Main) {
        showWatchHistoryClearedToast(activity)
    }
}
