/*
 * Picks a starting audio track on NativePlayerWorker and applies it. It throws if the player
 * rejects the track.
 */
package com.obreza.app

import java.util.concurrent.atomic.AtomicBoolean

import org.videolan.libvlc.MediaPlayer

internal suspend fun AtomicBoolean.selectInitialAudioTrack(
    mediaPlayer: MediaPlayer,
    initialAudioPreference: AudioTrackPreference,
    selectedAudioTrack: TrackItem?,
    audioLanguage: String,
) {
    NativePlayerWorker.submit {
        if (!get()) return@submit
        // Negative ids are dropped, so ordinals from preferredAudioOrdinal index this filtered
        // list.
        val tracks = mediaPlayer.audioTracks.orEmpty().filter { it.id >= 0 }
        val initialOrdinal = preferredAudioOrdinal(
            initialAudioPreference,
            tracks.map { it.name },
        )
        val initialTrackId = initialOrdinal?.let { tracks[it].id }
        val languageTrackId = tracks.firstOrNull { track ->
            audioLanguage != "auto" &&
                track.name?.contains(audioLanguage, ignoreCase = true) == true
        }?.id
        // The order is the explicit selection, then the preference, then a track name containing
        // the language, where "auto" skips the language match. If none applies, nothing changes.
        val targetTrackId = selectedAudioTrack?.index ?: initialTrackId ?: languageTrackId ?: return@submit
        // An id that is not among the filtered tracks is ignored rather than applied.
        if (tracks.none { it.id == targetTrackId }) return@submit
        if (mediaPlayer.audioTrack != targetTrackId && !selectVlcAudioTrack(mediaPlayer, targetTrackId)) {
            error("Audio track could not be selected")
        }
    }
}
