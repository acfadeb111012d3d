package com.obreza.app

/**
 * A single audio or subtitle track.
 *
 * @param index    Position of the track.
 * @param label    Human-readable label, if any.
 * @param isSelected Whether this track is currently active.
 * @param mimeType Optional mime type.
 */
data class TrackItem(
    val id: String,
    val index: Int,
    val language: String?,
    val label: String?,
    val isSelected: Boolean = false,
    val mimeType: String? = null,
)
