/*
 * One Room row per stream URL, holding the playback position, duration and last-watched time;
 * saving the same URL again overwrites the row.
 */
package com.obreza.app

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "watch_history")
data class WatchHistory(
    @PrimaryKey
    val streamUrl: String,
    val name: String,
    val logoUrl: String?,
    val videoType: String,
    val playbackPositionMs: Long,
    val durationMs: Long,
    val lastWatchedAt: Long = System.currentTimeMillis(),
    val groupTitle: String? = null
)
