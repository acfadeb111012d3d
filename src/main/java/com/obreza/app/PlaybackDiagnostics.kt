/*
 * Immutable snapshot of playback engine state; the defaults describe a player that is still
 * preparing.
 */
package com.obreza.app

data class PlaybackDiagnostics(
    val engine: String = "Preparing",
    val decoder: String = "",
    val video: String = "",
    val videoFrames: Long = 0,
    val audioBuffers: Long = 0
)
