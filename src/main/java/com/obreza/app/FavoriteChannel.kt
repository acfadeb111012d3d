/*
 * Room row for a saved channel, keyed by stream URL; addedAt defaults to creation time.
 */
package com.obreza.app

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "favorite_channels")
data class FavoriteChannel(
    @PrimaryKey val streamUrl: String,
    val name: String,
    val logoUrl: String?,
    val groupTitle: String?,
    val videoType: String,
    val addedAt: Long = System.currentTimeMillis()
)
