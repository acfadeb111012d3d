package com.obreza.app

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A single playlist source with its active flag, channel count and the time
 * it was last updated.
 */
@Entity(tableName = "playlists")
data class PlaylistEntity(
    @PrimaryKey val id: String,
    val name: String,
    val url: String,
    val isActive: Boolean,
    val channelCount: Int = 0,
    val lastUpdated: Long = System.currentTimeMillis()
)
