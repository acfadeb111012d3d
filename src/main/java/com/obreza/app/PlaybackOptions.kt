/*
 * Holds per-stream playback preferences; safe() clamps both delays to ±5000 ms.
 */
package com.obreza.app

data class PlaybackOptions(
    val audioDelayMs: Int = 0,
    val subtitleDelayMs: Int = 0,
    val speed: Float = 1f,
    val preferredEngine: String? = null,
    val audio: SavedPlaybackTrack? = null,
    val subtitle: SavedPlaybackTrack? = null,
    val updatedAt: Long = 0L
) {
    val needsTimingPlayer get() = audioDelayMs != 0 || subtitleDelayMs != 0
    /**
     * A speed outside 0.5–2, such as 3f, resets to 1f instead of being clamped to 2f.
     */
    fun safe() = copy(audioDelayMs = audioDelayMs.coerceIn(-5000, 5000), subtitleDelayMs = subtitleDelayMs.coerceIn(-5000, 5000), speed = speed.takeIf { it in 0.5f..2f } ?: 1f)
}
