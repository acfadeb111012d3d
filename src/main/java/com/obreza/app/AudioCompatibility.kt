/*
 * Decides when an audio track needs PCM decoding, either through the in-player FFmpeg decoder or
 * through a LibVLC player set to stereo PCM output, and picks a track from a saved preference.
 */
package com.obreza.app

import androidx.media3.decoder.ffmpeg.FfmpegLibrary
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.MediaPlayer

internal fun needsPcmAudio(mimeType: String?) = mimeType?.lowercase() in setOf(
    "audio/ac3", "audio/eac3", "audio/eac3-joc"
)
/**
 * Compatible audio is needed when the track is unsupported, or when it is AC-3/E-AC-3 and cannot
 * be decoded in the player.
 */
internal fun requiresCompatibleAudio(
    mimeType: String?,
    supported: Boolean,
    inPlayerPcm: Boolean = false
) = !supported || (needsPcmAudio(mimeType) && !inPlayerPcm)
internal fun supportsInPlayerPcm(mimeType: String?, encrypted: Boolean = false) =
    !encrypted && mimeType != null && runCatching { FfmpegLibrary.supportsFormat(mimeType) }.getOrDefault(false)
internal fun preferredAudioOrdinal(preference: AudioTrackPreference?, languages: List<String>): Int? {
    if (preference == null || languages.isEmpty()) return null
    // The saved ordinal wins while it is still in range; otherwise the first case-insensitive
    // language match is used.
    if (preference.ordinal in languages.indices) return preference.ordinal
    val language = preference.language ?: return null
    return languages.indexOfFirst { it.equals(language, ignoreCase = true) }.takeIf { it >= 0 }
}
internal fun createPcmVlcPlayer(libVlc: LibVLC) = MediaPlayer(libVlc).apply {
    setAudioOutput("android_audiotrack")
    setAudioDigitalOutputEnabled(false)
    setAudioOutputDevice("stereo")
}
internal fun selectVlcAudioTrack(player: MediaPlayer, target: Int): Boolean {
    val tracks = player.audioTracks ?: return false
    // Succeeds only for an existing non-negative track id, and skips the set call when that track
    // is already selected.
    return tracks.any { it.id >= 0 && it.id == target } && (player.audioTrack == target || player.setAudioTrack(target))
}
