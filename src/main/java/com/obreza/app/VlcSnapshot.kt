package com.obreza.app

/**
 * Private to this file. videoFrames and audioBuffers are nullable, so callers must handle missing
 * counts.
 */
private data class VlcSnapshot(
    val position: Long,
    val duration: Long,
    val playing: Boolean,
    val videoFrames: Long?,
    val audioBuffers: Long?,
    val hasVideo: Boolean,
)
