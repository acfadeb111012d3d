/*
 * Turns ExoPlayer events into Compose callbacks and recovery decisions for one player. Track
 * changes become audio, subtitle and video-quality lists and may raise a one-time audio fallback
 * request. Errors request that fallback, schedule a live retry or are reported as failures. State
 * changes publish a status and update the recovery budget. The retryScheduled and playbackFailed
 * flags are shared with the retry and teardown code and decide whether IDLE is shown. Callbacks
 * are read through State holders at event time, so the newest lambdas run.
 */
package com.obreza.app

import android.os.Handler
import android.os.SystemClock
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import java.util.concurrent.atomic.AtomicBoolean

internal class VideoPlayerListener(
    private val inForeground: AtomicBoolean,
    private val latestOnPlaybackPaused: State<(() -> Unit)?>,
    private val audioFallbackRequested: AtomicBoolean,
    private val currentTracks: MutableState<Tracks>,
    private val latestOnTracksAvailable: State<((List<TrackItem>, List<TrackItem>) -> Unit)?>,
    private val latestOnVideoTracksAvailable: State<((List<TrackItem>) -> Unit)?>,
    private val latestSelectedAudioTrack: State<TrackItem?>,
    private val audioLanguage: String,
    private val latestOnPlayerError: State<((Throwable) -> Unit)?>,
    private val contentType: VideoType,
    private val retryScheduled: AtomicBoolean,
    private val playbackFailed: AtomicBoolean,
    private val recoveryBudget: LiveRecoveryBudget,
    private val mainHandler: Handler,
    private val latestOnPlaybackStatus: State<((PlaybackStatus) -> Unit)?>,
    private val latestShouldPlay: State<Boolean>,
    private val disposableEffectScope: DisposableEffectScope,
    private val exoPlayer: ExoPlayer
) : Player.Listener {
    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        // Pauses that happen while inForeground is false are not reported.
        if (!playWhenReady && inForeground.get()) latestOnPlaybackPaused.value?.invoke()
    }

    /**
     * All three lists are rebuilt on every change. Indices are global per type across groups:
     * after a two-track audio group, the second track of the next group gets index 3.
     */
    override fun onTracksChanged(tracks: Tracks) {
        currentTracks.value = tracks
        val audio = mutableListOf<TrackItem>()
        val text = mutableListOf<TrackItem>()
        val videoQuality = mutableListOf<TrackItem>()
        val selectableAudioIndices = mutableSetOf<Int>()
        val playablePcmAudioIndices = mutableSetOf<Int>()
        var nextAudioIndex = 0
        var nextTextIndex = 0
        var nextVideoIndex = 0
        tracks.groups.forEach { group ->
            when (group.type) {
                C.TRACK_TYPE_AUDIO -> repeat(group.length) { localIndex ->
                    val globalIndex = nextAudioIndex++
                    val format = group.getTrackFormat(localIndex)
                    // A missing language becomes a numbered name, e.g. global index 2 becomes
                    // "Audio 3", which also serves as the label when none is set.
                    val language = format.language ?: "Audio ${globalIndex + 1}"
                    val label = format.label ?: language
                    val selected = group.isTrackSelected(localIndex)
                    val supported = group.isTrackSupported(localIndex)
                    // Player support and in-player PCM playability are tracked separately, and
                    // both feed requiresCompatibleAudio below.
                    if (supported) selectableAudioIndices.add(globalIndex)
                    if (supportsInPlayerPcm(format.sampleMimeType, format.drmInitData != null)) playablePcmAudioIndices.add(globalIndex)
                    audio.add(TrackItem("audio_$globalIndex", globalIndex, language, label, selected, mimeType = format.sampleMimeType))
                }
                C.TRACK_TYPE_TEXT -> repeat(group.length) {
                    val index = nextTextIndex++
                    val format = group.getTrackFormat(it)
                    val language = format.language ?: "Subtitle ${index + 1}"
                    val label = format.label ?: language
                    text.add(TrackItem("sub_$index", index, language, label, group.isTrackSelected(it)))
                }
                C.TRACK_TYPE_VIDEO -> repeat(group.length) {
                    // The index advances for every track, supported or not.
                    val index = nextVideoIndex++
                    if (group.isTrackSupported(it)) {
                        val format = group.getTrackFormat(it)
                        // Unknown or zero height gives "Source"; a 1080-high format is labeled
                        // "1080p". Unsupported tracks are left out, so indices can have gaps.
                        val label = if (format.height > 0) "${format.height}p" else "Source"
                        videoQuality.add(TrackItem("video_$index", index, null, label, group.isTrackSelected(it)))
                    }
                }
            }
        }
        latestOnTracksAvailable.value?.invoke(audio, text)
        latestOnVideoTracksAvailable.value?.invoke(videoQuality)
        // Picks the track to check in this order: the remembered choice if its index still exists,
        // then the player's selection, then a case-insensitive match on audioLanguage unless it is
        // "auto", then the first track. The result is null only when there is no audio.
        val selectedAudio = latestSelectedAudioTrack.value?.let { selected -> audio.firstOrNull { it.index == selected.index } }
            ?: audio.firstOrNull { it.isSelected }
            ?: (if (audioLanguage != "auto") audio.firstOrNull { it.language.equals(audioLanguage, ignoreCase = true) } else null)
            ?: audio.firstOrNull()
        // requiresCompatibleAudio is checked before compareAndSet, so a compatible track leaves
        // the flag untouched. Once the flag is set, later track changes or audio errors never
        // raise the request again.
        if (selectedAudio != null &&
            requiresCompatibleAudio(selectedAudio.mimeType, selectableAudioIndices.contains(selectedAudio.index), playablePcmAudioIndices.contains(selectedAudio.index)) &&
            audioFallbackRequested.compareAndSet(false, true)
        ) latestOnPlayerError.value?.invoke(AudioCompatibilityException(AudioTrackPreference(selectedAudio.index, selectedAudio.language, selectedAudio.label), selectedAudio.mimeType))
    }

    override fun onPlayerError(error: PlaybackException) {
        // Audio sink init or write failures take the fallback path first. If a fallback was
        // already requested, the error falls through to the live retry or the failure report.
        if (error.errorCode in setOf(PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED, PlaybackException.ERROR_CODE_AUDIO_TRACK_WRITE_FAILED) &&
            audioFallbackRequested.compareAndSet(false, true)
        ) {
            val selected = latestSelectedAudioTrack.value
            latestOnPlayerError.value?.invoke(AudioCompatibilityException(AudioTrackPreference(selected?.index ?: 0, selected?.language, selected?.label)))
        } else if (contentType == VideoType.LIVE) {
            scheduleLiveRetry(
                contentType = contentType,
                retryScheduled = retryScheduled,
                playbackFailed = playbackFailed,
                inForeground = inForeground,
                recoveryBudget = recoveryBudget,
                mainHandler = mainHandler,
                latestShouldPlay = latestShouldPlay,
                latestOnPlaybackStatus = latestOnPlaybackStatus,
                latestOnPlayerError = latestOnPlayerError,
                disposableEffectScope = disposableEffectScope,
                exoPlayer = exoPlayer,
                error = error
            )
        } else reportFailure(playbackFailed, latestOnPlaybackStatus, latestOnPlayerError, error)
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            Player.STATE_IDLE -> {
                // IDLE is not published on top of a failure or a pending retry.
                if (!playbackFailed.get() && !retryScheduled.get()) {
                    latestOnPlaybackStatus.value?.invoke(PlaybackStatus.IDLE)
                }
            }
            Player.STATE_BUFFERING -> {
                // Buffering clears the failure flag and records an interruption in the budget.
                playbackFailed.set(false)
                recoveryBudget.interrupted()
                latestOnPlaybackStatus.value?.invoke(PlaybackStatus.BUFFERING)
            }
            Player.STATE_READY -> {
                // READY marks the stream healthy at the current clock time and cancels any queued
                // retry.
                playbackFailed.set(false)
                recoveryBudget.healthy(SystemClock.elapsedRealtime())
                mainHandler.cancelPendingRetries(retryScheduled)
                latestOnPlaybackStatus.value?.invoke(PlaybackStatus.READY)
            }
            Player.STATE_ENDED -> {
                latestOnPlaybackStatus.value?.invoke(PlaybackStatus.ENDED)
                // A live stream that ends is treated as a drop and retried, with no error passed.
                if (contentType == VideoType.LIVE) {
                    scheduleLiveRetry(
                        contentType = contentType,
                        retryScheduled = retryScheduled,
                        playbackFailed = playbackFailed,
                        inForeground = inForeground,
                        recoveryBudget = recoveryBudget,
                        mainHandler = mainHandler,
                        latestShouldPlay = latestShouldPlay,
                        latestOnPlaybackStatus = latestOnPlaybackStatus,
                        latestOnPlayerError = latestOnPlayerError,
                        disposableEffectScope = disposableEffectScope,
                        exoPlayer = exoPlayer
                    )
                }
            }
        }
    }
}
