/*
 * Room access to the watch history: a live list with the newest first, lookups by URL, an upsert
 * keyed on stream URL, and bulk deletes.
 */
package com.obreza.app

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface WatchHistoryDao {
    @Query("SELECT * FROM watch_history ORDER BY lastWatchedAt DESC")
    fun getRecentHistory(): Flow<List<WatchHistory>>

    /**
     * Returns null when the URL has no row, so callers can tell an unseen stream from one at
     * position zero.
     */
    @Query("SELECT playbackPositionMs FROM watch_history WHERE streamUrl = :url LIMIT 1")
    suspend fun getPosition(url: String): Long?

    @Query("SELECT * FROM watch_history WHERE streamUrl = :url LIMIT 1")
    suspend fun getEntry(url: String): WatchHistory?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun savePosition(history: WatchHistory)

    @Query("DELETE FROM watch_history WHERE videoType = :videoType")
    suspend fun clearByType(videoType: String)

    @Query("DELETE FROM watch_history")
    suspend fun clearAll()
}
