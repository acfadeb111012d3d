/*
 * Holds one playlist's identity, source URL, active flag, channel count and update time.
 */
package com.obreza.app

data class Playlist(
    val id: String,
    val name: String,
    val url: String,
    val isActive: Boolean = false,
    val channelCount: Int = 0,
    val lastUpdated: Long = System.currentTimeMillis()
)
