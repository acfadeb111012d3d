package com.obreza.app

/**
 * videoFrames and audioBuffers are nullable, so callers must handle missing
 * counts.
 */
internal data class VlcSnapshot(
    val position: Long,
    val duration: Long,
    val playing: Boolean,
    val videoFrames: Long?,
    val audioBuffers: Long?,
    val hasVideo: Boolean,
)
