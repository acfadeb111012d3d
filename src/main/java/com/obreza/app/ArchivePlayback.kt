/*
 * Describes a catch-up playback of one EPG program, held as a whole-minute offset into the
 * program, and maps positions between the program timeline and the native player's timeline.
 */
package com.obreza.app

internal data class ArchivePlayback(
    val source: Channel,
    val playlistUrl: String,
    val program: EpgProgram,
    val offsetMs: Long = 0L
) {
    val durationMs: Long get() = ((program.endTimestampMs ?: 0L) - (program.startTimestampMs ?: 0L)).coerceAtLeast(0L)
    /**
     * Clamps to the last minute before the end, then floors to a whole minute: with a one-hour
     * program, 150,000 ms becomes 120,000 ms.
     */
    fun seek(targetMs: Long) = copy(
        offsetMs = (targetMs.coerceIn(0L, (durationMs - 60_000L).coerceAtLeast(0L)) / 60_000L) * 60_000L
    )
    fun segmentProgram() = program.copy(startTimestampMs = (program.startTimestampMs ?: 0L) + offsetMs)
    fun position(nativePositionMs: Long) = (offsetMs + nativePositionMs.coerceAtLeast(0L)).coerceAtMost(durationMs)
    fun nativePosition(positionMs: Long) = (positionMs - offsetMs).coerceAtLeast(0L)
}
