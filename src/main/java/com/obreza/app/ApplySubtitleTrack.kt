/*
 * Chooses and applies the subtitle track in a NativePlayerWorker task that does nothing once the
 * receiver flag reads false.
 */
package com.obreza.app

import java.util.concurrent.atomic.AtomicBoolean

import org.videolan.libvlc.MediaPlayer

private suspend fun AtomicBoolean.applySubtitleTrack(
    selectedSubtitleTrack: TrackItem?,
    subtitlesEnabled: Boolean,
    mediaPlayer: MediaPlayer,
) {
    NativePlayerWorker.submit {
        if (!get()) return@submit
        // A value of -1 turns subtitles off. Otherwise the selected index wins, then the first
        // non-negative id, so ids [-1, 3] give 3.
        val targetId = if (!subtitlesEnabled) {
            -1
        } else {
            selectedSubtitleTrack?.index
                ?: mediaPlayer.spuTracks.orEmpty().firstOrNull { it.id >= 0 }?.id
                ?: -1
        }
        if (mediaPlayer.spuTrack != targetId) {
            mediaPlayer.spuTrack = targetId
        }
    }
}
