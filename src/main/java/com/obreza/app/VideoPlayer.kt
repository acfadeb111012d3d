/*
 * Runs one ExoPlayer per stream URL and header set inside Compose and turns its events into
 * callbacks. Callback parameters are wrapped in updated states, so listeners created once per
 * player call the latest lambdas. Separate effects push play or pause, speed, seeks and track
 * choices into the player, and a loop reports the position every half second. Dropped live streams
 * are retried on the main handler under a recovery budget. One atomic flag keeps at most one retry
 * waiting, and another makes failure reported once.
 */
package com.obreza.app

import android.os.Handler
import android.os.SystemClock
import android.os.Looper
import android.view.SurfaceView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.delay
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

/** Drops every pending post on the handler (retries among them) and clears the retry flag. */
internal fun Handler.cancelPendingRetries(retryScheduled: AtomicBoolean) {
    // Passing null removes every callback and message, not only retries.
    removeCallbacksAndMessages(null)
    // Clearing the flag stops a retry that will now never run from blocking a later
    // scheduleLiveRetry.
    retryScheduled.set(false)
}

/** Reports a failure once; later errors are dropped until buffering clears the flag. */
internal fun reportFailure(
    playbackFailed: AtomicBoolean,
    latestOnPlaybackStatus: State<((PlaybackStatus) -> Unit)?>,
    latestOnPlayerError: State<((Throwable) -> Unit)?>,
    error: Throwable,
) {
    // Only the call that flips the flag from false to true reports. FAILED status goes out before
    // the error itself.
    if (!playbackFailed.compareAndSet(false, true)) return
    latestOnPlaybackStatus.value?.invoke(PlaybackStatus.FAILED)
    latestOnPlayerError.value?.invoke(error)
}

/** Reconnects a dropped live stream after the recovery budget's delay, or fails once it is spent. */
internal fun scheduleLiveRetry(
    contentType: VideoType,
    retryScheduled: AtomicBoolean,
    playbackFailed: AtomicBoolean,
    inForeground: AtomicBoolean,
    recoveryBudget: LiveRecoveryBudget,
    mainHandler: Handler,
    latestShouldPlay: State<Boolean>,
    latestOnPlaybackStatus: State<((PlaybackStatus) -> Unit)?>,
    latestOnPlayerError: State<((Throwable) -> Unit)?>,
    disposableEffectScope: DisposableEffectScope,
    exoPlayer: ExoPlayer,
    error: Throwable? = null,
) {
    // Only live content retries. It does so only when no retry is waiting, no failure was
    // reported, playback is wanted and the app is in the foreground.
    if (contentType != VideoType.LIVE || retryScheduled.get() || playbackFailed.get() ||
        !latestShouldPlay.value || !inForeground.get()
    ) return
    // A null delay means the budget is spent. The given error is reported instead of retrying, or
    // a generic disconnect error when none was passed.
    val delayMs = recoveryBudget.nextDelay(SystemClock.elapsedRealtime())
        ?: return reportFailure(playbackFailed, latestOnPlaybackStatus, latestOnPlayerError,
            error ?: IOException("Stream keeps disconnecting. Check your connection or try another channel."))
    // The flag is set before posting, so any other call during the delay stops at the guard above.
    retryScheduled.set(true)
    latestOnPlaybackStatus.value?.invoke(PlaybackStatus.RETRYING)
    mainHandler.postDelayed({
        retryScheduled.set(false)
        // Play intent and foreground can change during the delay, so both are checked again before
        // preparing and playing.
        if (latestShouldPlay.value && inForeground.get()) {
            exoPlayer.prepare()
            exoPlayer.play()
        }
    }, delayMs)
}

/** The ExoPlayer engine: plays [streamUrl] on a SurfaceView and reports through the callbacks. */
@Composable
internal fun VideoPlayer(
    modifier: Modifier = Modifier,
    streamUrl: String,
    isPlaying: Boolean = true,
    seekCommand: Long? = null,
    seekCommandId: Int = 0,
    selectedAudioTrack: TrackItem? = null,
    videoTrack: TrackItem? = null,
    subtitleTrack: TrackItem? = null,
    contentType: VideoType = VideoType.LIVE,
    audioLanguage: String = "auto",
    playbackSpeed: Float = 1f,
    headers: Map<String, String> = emptyMap(),
    onTracksAvailable: ((List<TrackItem>, List<TrackItem>) -> Unit)? = null,
    onVideoTracksAvailable: ((List<TrackItem>) -> Unit)? = null,
    onPlayerError: ((Throwable) -> Unit)? = null,
    onPlaybackStatus: ((PlaybackStatus) -> Unit)? = null,
    onPlaybackPaused: (() -> Unit)? = null,
    onAudioDecoder: ((String) -> Unit)? = null,
    onFirstVideoFrame: (() -> Unit)? = null,
    onPositionUpdate: ((Long, Long, Boolean) -> Unit)? = null,
) {
    val context = LocalContext.current
    // A new streamUrl or headers map builds a new player, which re-keys every effect and the view
    // below.
    val exoPlayer = remember(streamUrl, headers) {
        ExoPlayer.Builder(context)
            .setRenderersFactory(DefaultRenderersFactory(context).setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON))
            .setMediaSourceFactory(DefaultMediaSourceFactory(magHttpFactory(streamUrl, headers)))
            .build()
    }
    val currentTracks = remember(exoPlayer) { mutableStateOf(Tracks.EMPTY) }
    // Listeners and the position loop live as long as the player. Reading these states lets them
    // call the latest lambdas without rebuilding it.
    val latestShouldPlay = rememberUpdatedState(isPlaying)
    val latestOnPositionUpdate = rememberUpdatedState(onPositionUpdate)
    val latestSelectedAudioTrack = rememberUpdatedState(selectedAudioTrack)
    val latestOnTracksAvailable = rememberUpdatedState(onTracksAvailable)
    val latestOnVideoTracksAvailable = rememberUpdatedState(onVideoTracksAvailable)
    val latestOnPlayerError = rememberUpdatedState(onPlayerError)
    val latestOnPlaybackStatus = rememberUpdatedState(onPlaybackStatus)
    val latestOnPlaybackPaused = rememberUpdatedState(onPlaybackPaused)
    val latestOnAudioDecoder = rememberUpdatedState(onAudioDecoder)
    val latestOnFirstVideoFrame = rememberUpdatedState(onFirstVideoFrame)
    val mainHandler = remember { Handler(Looper.getMainLooper()) }

    DisposableEffect(exoPlayer) {
        val retryScheduled = AtomicBoolean(false)
        // audioLanguage and contentType are passed as plain values, so a change reaches the
        // listener only with a new player.
        val listener = VideoPlayerListener(
            AtomicBoolean(true), latestOnPlaybackPaused, AtomicBoolean(false), currentTracks,
            latestOnTracksAvailable, latestOnVideoTracksAvailable, latestSelectedAudioTrack, audioLanguage,
            latestOnPlayerError, contentType, retryScheduled, AtomicBoolean(false), LiveRecoveryBudget(),
            mainHandler, latestOnPlaybackStatus, latestShouldPlay, this, exoPlayer,
        )
        val analytics = VideoPlayerAnalyticsListener(
            mutableStateOf(""), latestOnAudioDecoder, kotlin.jvm.internal.Ref.BooleanRef(),
            SystemClock.elapsedRealtime(), latestOnFirstVideoFrame,
        )
        exoPlayer.addListener(listener)
        exoPlayer.addAnalyticsListener(analytics)
        // The URL is trimmed so surrounding whitespace does not reach the media source.
        exoPlayer.setMediaItem(MediaItem.fromUri(streamUrl.trim()))
        exoPlayer.prepare()
        PlayerListenerDisposable(AtomicReference(null), this, mainHandler, retryScheduled, exoPlayer, listener, analytics)
    }
    LaunchedEffect(exoPlayer, isPlaying) { exoPlayer.playWhenReady = isPlaying }
    LaunchedEffect(exoPlayer, playbackSpeed) {
        // Live content always plays at 1x. Other content is clamped, so 3f plays at 2f and 0.25f
        // at 0.5f.
        exoPlayer.playbackParameters = PlaybackParameters(if (contentType == VideoType.LIVE) 1f else playbackSpeed.coerceIn(0.5f, 2f))
    }
    LaunchedEffect(exoPlayer, seekCommand, seekCommandId) {
        // seekCommandId re-runs the effect, so the same position can be sought twice. Negative
        // positions and live content are ignored.
        seekCommand?.takeIf { it >= 0L && contentType != VideoType.LIVE }?.let { exoPlayer.seekTo(it) }
    }
    // Track indexes count across all groups of a type, as VideoPlayerListener numbers them.
    LaunchedEffect(exoPlayer, selectedAudioTrack?.index, subtitleTrack?.index, videoTrack?.index, currentTracks.value) {
        val builder = exoPlayer.trackSelectionParameters.buildUpon()
        // No video track (the overlay's Auto) leaves the quality to the player.
        if (videoTrack == null) builder.clearOverridesOfType(C.TRACK_TYPE_VIDEO)
        // A null track leaves that type unchanged. A negative index disables the type, and any
        // other index enables it and overrides the matching track.
        listOf(C.TRACK_TYPE_AUDIO to selectedAudioTrack, C.TRACK_TYPE_TEXT to subtitleTrack, C.TRACK_TYPE_VIDEO to videoTrack).forEach { (type, track) ->
            if (track == null) return@forEach
            builder.setTrackTypeDisabled(type, track.index < 0)
            // For example, with audio groups of 2 and 3 tracks, index 3 skips the first group's
            // indexes 0 and 1 and picks local track 1 of the second group. An index past the end
            // sets no override.
            var index = 0
            currentTracks.value.groups.filter { it.type == type }.forEach { group ->
                repeat(group.length) { local ->
                    if (index++ == track.index) builder.setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, local))
                }
            }
        }
        exoPlayer.trackSelectionParameters = builder.build()
    }
    LaunchedEffect(exoPlayer) {
        while (true) {
            // Both values are clamped because the player reports a negative duration while it is
            // unknown, so callers get 0 instead. The loop ends when the effect is cancelled.
            latestOnPositionUpdate.value?.invoke(exoPlayer.currentPosition.coerceAtLeast(0L), exoPlayer.duration.coerceAtLeast(0L), exoPlayer.isPlaying)
            delay(500L)
        }
    }
    // AndroidView's factory runs once, so keying on the player creates a new SurfaceView bound to
    // each new player.
    key(exoPlayer) {
        // keepScreenOn follows isPlaying, so the display may sleep while playback is paused.
        AndroidView(
            modifier = modifier,
            factory = { SurfaceView(it).also { view -> exoPlayer.setVideoSurfaceView(view) } },
            update = { it.keepScreenOn = isPlaying },
        )
    }
}
