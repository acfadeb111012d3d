/*
 * Plays a stream through LibVLC inside Compose, drawing video into a SurfaceView and reporting
 * status, tracks, position and diagnostics through callbacks. VlcPlayer rebuilds the player
 * whenever an option baked into LibVLC changes or the lifecycle drops below STARTED. It composes
 * VlcPlayerInternal only after NativePlayerWorker has finished tearing down the previous instance.
 * VlcPlayerInternal sends native calls through NativePlayerWorker and guards them with a shared
 * alive flag, which its dispose block clears before queuing stop and release. Two 500 ms loops
 * drive the rest: one polls time, length and stats to publish position and detect stalls, the
 * other feeds PlaybackWaitDeadline, whose 30 s expiry retries live streams or fails other content.
 */
package com.obreza.app

import android.app.Activity
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.SurfaceView
import android.widget.FrameLayout
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.currentStateAsState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.abs

/**
 * Outer wrapper that decides when a native player may exist and carries the playback position
 * across rebuilds. It passes every other argument straight through to VlcPlayerInternal.
 */
@Composable
internal fun VlcPlayer(
    modifier: Modifier = Modifier,
    streamUrl: String,
    isPlaying: Boolean = true,
    aspectRatioMode: AspectRatioMode = AspectRatioMode.FIT,
    bufferSize: BufferSize = BufferSize.BALANCED,
    reloadKey: Int = 0,
    seekCommand: Long? = null,
    seekCommandId: Int = 0,
    selectedAudioTrack: TrackItem? = null,
    audioTrackPreference: AudioTrackPreference? = null,
    subtitleTrack: TrackItem? = null,
    contentType: VideoType = VideoType.LIVE,
    hardwareDecoderMode: HardwareDecoderMode = HardwareDecoderMode.AUTO,
    subtitlesEnabled: Boolean = true,
    subtitleSize: Int = 34,
    subtitleTextColor: Long = 0xFFFFFFFFL,
    subtitleBackgroundColor: Long = 0x66000000L,
    quality: VideoQuality = VideoQuality.AUTO,
    audioLanguage: String = "auto",
    audioDelayMs: Int = 0,
    subtitleDelayMs: Int = 0,
    playbackSpeed: Float = 1f,
    onDiagnostics: ((PlaybackDiagnostics) -> Unit)? = null,
    onTuningError: ((String) -> Unit)? = null,
    onTracksAvailable: ((List<TrackItem>, List<TrackItem>) -> Unit)? = null,
    onPlayerError: ((String) -> Unit)? = null,
    onPlaybackStatus: ((PlaybackStatus) -> Unit)? = null,
    onPlaybackPaused: (() -> Unit)? = null,
    onVideoDecoderStalled: (() -> Unit)? = null,
    onFrameProgress: ((Long, Long) -> Unit)? = null,
    onPositionUpdate: ((Long, Long, Boolean) -> Unit)? = null,
    headers: Map<String, String> = emptyMap(),
) {
    // True while the lifecycle is at least STARTED. Every remember(foreground) below recomputes
    // when this flips, so each return to the foreground starts a fresh wait and a fresh resume
    // target.
    val foreground = rememberPlayerForeground()
    // Keyed only on streamUrl, so it survives the key block below (reloadKey, buffer or decoder
    // changes) and foreground changes. Positions observed by one player instance become the resume
    // target of the next.
    val resumeState = remember(streamUrl) { PlaybackResumeState() }
    // LibVLC options are fixed at creation, so any change to them recreates the player.
    key(
        streamUrl,
        headers,
        hardwareDecoderMode,
        bufferSize,
        subtitleSize,
        subtitleTextColor,
        subtitleBackgroundColor,
        quality,
        reloadKey,
    ) {
        // Starts false on every foreground change, so VlcPlayerInternal is removed at once and is
        // composed again only after the worker reports idle.
        var nativeReady by remember(foreground) { mutableStateOf(false) }
        // Computed once per foreground change from the seek command current at that moment; the
        // live flag is passed so resumeState can handle live content differently.
        val resumeTarget = remember(foreground) {
            resumeState.target(seekCommand, seekCommandId, contentType == VideoType.LIVE)
        }
        // Records which seek command id the resume target was built for. Only while seekCommandId
        // still equals this is the resume target sent; a newer command from the caller replaces
        // it.
        val resumeCommandId = remember(foreground) { seekCommandId }
        // Rerun on each foreground change; leaving the foreground just clears nativeReady and
        // returns.
        LaunchedEffect(foreground) {
            nativeReady = false
            if (!foreground) return@LaunchedEffect
            try {
                // Wait until the previous native player has been torn down.
                NativePlayerWorker.awaitIdle()
                nativeReady = true
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that leaving composition or a new foreground value
                // is not reported as a decoder failure.
                throw error
            } catch (error: Exception) {
                // Any other exception means the worker did not become idle; the player stays off
                // and the failure is recorded and reported.
                AppDiagnostics.record(
                    "PLAYBACK_ERROR",
                    "error",
                    "Native cleanup did not complete in time",
                    error,
                    mapOf("engine" to "VLC", "stage" to "cleanup"),
                )
                onPlaybackStatus?.invoke(PlaybackStatus.FAILED)
                onPlayerError?.invoke(
                    if (error is NativeCleanupException) {
                        // NativeCleanupException messages are shown as they are; the non-null
                        // assertion assumes that exception always carries a message.
                        error.message!!
                    } else {
                        "The decoder could not start. Close and reopen the app if this continues."
                    },
                )
            }
        }
        if (foreground && nativeReady) {
            // The seek passed down is the resume target while the caller's seek id is unchanged,
            // otherwise the caller's own seek. Each position update is also recorded into
            // resumeState under the current seek id before being forwarded.
            VlcPlayerInternal(
                headers = headers,
                modifier = modifier,
                streamUrl = streamUrl,
                isPlaying = isPlaying,
                aspectRatioMode = aspectRatioMode,
                bufferSize = bufferSize,
                seekCommand = if (seekCommandId == resumeCommandId) resumeTarget else seekCommand,
                seekCommandId = seekCommandId,
                selectedAudioTrack = selectedAudioTrack,
                audioTrackPreference = audioTrackPreference,
                subtitleTrack = subtitleTrack,
                contentType = contentType,
                hardwareDecoderMode = hardwareDecoderMode,
                subtitlesEnabled = subtitlesEnabled,
                subtitleSize = subtitleSize,
                subtitleTextColor = subtitleTextColor,
                subtitleBackgroundColor = subtitleBackgroundColor,
                quality = quality,
                audioLanguage = audioLanguage,
                audioDelayMs = audioDelayMs,
                subtitleDelayMs = subtitleDelayMs,
                playbackSpeed = playbackSpeed,
                onDiagnostics = onDiagnostics,
                onTuningError = onTuningError,
                onTracksAvailable = onTracksAvailable,
                onPlayerError = onPlayerError,
                onPlaybackStatus = onPlaybackStatus,
                onPlaybackPaused = onPlaybackPaused,
                onVideoDecoderStalled = onVideoDecoderStalled,
                onFrameProgress = onFrameProgress,
                onPositionUpdate = { positionMs, durationMs, playing ->
                    resumeState.observed(positionMs, seekCommandId)
                    onPositionUpdate?.invoke(positionMs, durationMs, playing)
                },
            )
        } else {
            // An empty Box keeps the caller's modifier and layout space while no player exists.
            Box(modifier)
        }
    }
}

@Composable
private fun VlcPlayerInternal(
    headers: Map<String, String>,
    modifier: Modifier,
    streamUrl: String,
    isPlaying: Boolean,
    aspectRatioMode: AspectRatioMode,
    bufferSize: BufferSize,
    seekCommand: Long?,
    seekCommandId: Int,
    selectedAudioTrack: TrackItem?,
    audioTrackPreference: AudioTrackPreference?,
    subtitleTrack: TrackItem?,
    contentType: VideoType,
    hardwareDecoderMode: HardwareDecoderMode,
    subtitlesEnabled: Boolean,
    subtitleSize: Int,
    subtitleTextColor: Long,
    subtitleBackgroundColor: Long,
    quality: VideoQuality,
    audioLanguage: String,
    audioDelayMs: Int,
    subtitleDelayMs: Int,
    playbackSpeed: Float,
    onDiagnostics: ((PlaybackDiagnostics) -> Unit)?,
    onTuningError: ((String) -> Unit)?,
    onTracksAvailable: ((List<TrackItem>, List<TrackItem>) -> Unit)?,
    onPlayerError: ((String) -> Unit)?,
    onPlaybackStatus: ((PlaybackStatus) -> Unit)?,
    onPlaybackPaused: (() -> Unit)?,
    onVideoDecoderStalled: (() -> Unit)?,
    onFrameProgress: ((Long, Long) -> Unit)?,
    onPositionUpdate: ((Long, Long, Boolean) -> Unit)?,
) {
    // The application context is used for LibVLC and the views so they do not hold the
    // composition's context. activity is null when the context is not an Activity, which turns off
    // the picture-in-picture check.
    val context = LocalContext.current
    val appContext = context.applicationContext
    val activity = context as? Activity
    val lifecycleOwner = LocalLifecycleOwner.current
    // Cleared in onDispose. Queued native commands, posted callbacks and the VLC layout callback
    // check it, so work that runs after disposal does nothing.
    val alive = remember { AtomicBoolean(true) }
    var frameRef by remember { mutableStateOf<FrameLayout?>(null) }
    // NaN until VLC first reports a video layout; videoViewport receives it as is, and diagnostics
    // leave the ratio text empty while it is not finite.
    var videoDisplayAspect by remember { mutableFloatStateOf(Float.NaN) }
    // Last width, height and aspect string sent to VLC. applyViewport compares against it so
    // repeated layouts and recompositions don't resend identical native commands.
    val appliedViewport = remember { AtomicReference<Triple<Int, Int, String?>?>(null) }
    // Set once setMedia succeeds; most effects below do nothing until it is true.
    var mediaConfigured by remember { mutableStateOf(false) }
    var videoSurfaceAttached by remember { mutableStateOf(false) }
    var tracksReady by remember { mutableStateOf(false) }
    // A seek that VLC may not have reached yet. While set, reported positions show the target
    // instead of the real time and stall detection is paused.
    var pendingSeekTarget by remember { mutableStateOf<Long?>(null) }
    var pendingSeekAt by remember { mutableLongStateOf(0L) }

    // Effects and listeners in this function outlive single recompositions; rememberUpdatedState
    // lets them call the callbacks and isPlaying value of the latest composition.
    val latestOnPlayerError by rememberUpdatedState(onPlayerError)
    val latestOnPlaybackStatus by rememberUpdatedState(onPlaybackStatus)
    val latestOnPlaybackPaused by rememberUpdatedState(onPlaybackPaused)
    val latestOnVideoDecoderStalled by rememberUpdatedState(onVideoDecoderStalled)
    val latestOnFrameProgress by rememberUpdatedState(onFrameProgress)

    val videoStallTracker = remember { VideoStallTracker() }
    val recoveryBudget = remember { LiveRecoveryBudget() }
    val waitDeadline = remember { PlaybackWaitDeadline() }
    // Starts true so the 30 s wait deadline counts from the first moment media is configured and
    // playback is requested, before any buffering event arrives.
    val waiting = remember { AtomicBoolean(true) }
    // Filled in by the setup DisposableEffect and cleared on dispose; the wait loop calls whatever
    // is stored here when the deadline expires.
    val timeoutAction = remember { AtomicReference<(() -> Unit)?>(null) }

    val latestOnDiagnostics by rememberUpdatedState(onDiagnostics)
    val latestOnTuningError by rememberUpdatedState(onTuningError)
    val latestOnPositionUpdate by rememberUpdatedState(onPositionUpdate)
    val latestOnTracksAvailable by rememberUpdatedState(onTracksAvailable)
    val latestShouldPlay by rememberUpdatedState(isPlaying)

    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    // True between scheduling a delayed live retry and running it, so only one retry is pending at
    // a time.
    val retryScheduled = remember { AtomicBoolean(false) }
    // Driven by the lifecycle observer. False while stopped, which stops retries, the wait
    // deadline and stall detection.
    val inForeground = remember { AtomicBoolean(true) }

    // Created once per key block. Subtitle colours arrive as ARGB longs: the low 24 bits give the
    // RGB colour and the top byte the opacity, so 0x66000000 gives colour 0 with opacity 102. The
    // font value is 540 divided by the size (at least 16), clamped to 8..24: 34 gives 15, 16 gives
    // 24, 100 gives 8. A null resolution entry for AUTO quality is dropped by filterNotNull.
    val vlc = remember {
        LibVLC(
            appContext,
            listOf(
                "--drop-late-frames",
                "--skip-frames",
                "--rtsp-tcp",
                "--audio-time-stretch",
                "--aout=android_audiotrack",
                "--stats",
                "--freetype-color=${subtitleTextColor and 0xFFFFFF}",
                "--freetype-opacity=${(subtitleTextColor ushr 24) and 0xFF}",
                "--freetype-background-color=${subtitleBackgroundColor and 0xFFFFFF}",
                "--freetype-background-opacity=${(subtitleBackgroundColor ushr 24) and 0xFF}",
                if (quality != VideoQuality.AUTO) "--preferred-resolution=${quality.maxHeight}" else null,
                "--no-spdif",
                "--freetype-rel-fontsize=${(540 / subtitleSize.coerceAtLeast(16)).coerceIn(8, 24)}",
                when (hardwareDecoderMode) {
                    HardwareDecoderMode.SOFTWARE -> "--avcodec-hw=none"
                    HardwareDecoderMode.HARDWARE -> "--avcodec-hw=any"
                    // AUTO passes the same option as HARDWARE, and both also enable hardware
                    // decoding on the Media.
                    HardwareDecoderMode.AUTO -> "--avcodec-hw=any"
                },
            ).filterNotNull(),
        )
    }
    val player = remember {
        createPcmVlcPlayer(vlc)
    }

    // Runs a command on the native worker thread and reports failures on the main thread.
    fun nativeCommand(command: () -> Unit) {
        NativePlayerWorker.execute {
            // Checked on the worker thread because a command may still be queued when the
            // composable is disposed. A failure is reported on the main thread and only if the
            // player is still alive.
            if (alive.get()) {
                runCatching { command() }.exceptionOrNull()?.let { error ->
                    mainHandler.post {
                        if (alive.get()) {
                            latestOnPlayerError?.invoke(error.message ?: "Native player command failed")
                        }
                    }
                }
            }
        }
    }

    // removeCallbacksAndMessages(null) drops every runnable posted to mainHandler, not only the
    // delayed retry. That includes pending error and track reports. The flag is then cleared so
    // scheduleRetry may schedule again.
    fun cancelPendingRetries() {
        mainHandler.removeCallbacksAndMessages(null)
        retryScheduled.set(false)
    }

    // Reads VLC's audio and subtitle lists on the worker, skipping negative ids, and posts them to
    // the main thread. Fallback names number tracks by their position after filtering, e.g. "Audio
    // 1". The VLC id goes into the field the selection effects match against, and the selected
    // flag compares it with VLC's current track.
    fun publishVlcTracks() {
        nativeCommand {
            val audioTracks = player.audioTracks
                ?.filter { it.id >= 0 }
                ?.mapIndexed { index, track ->
                    val name = track.name ?: "Audio ${index + 1}"
                    TrackItem("vlc_audio_${track.id}", track.id, name, name, track.id == player.audioTrack)
                }
                ?: emptyList()
            val subtitleTracks = player.spuTracks
                ?.filter { it.id >= 0 }
                ?.mapIndexed { index, track ->
                    val name = track.name ?: "Subtitle ${index + 1}"
                    TrackItem("vlc_sub_${track.id}", track.id, name, name, track.id == player.spuTrack)
                }
                ?: emptyList()
            mainHandler.post {
                if (alive.get()) {
                    latestOnTracksAvailable?.invoke(audioTracks, subtitleTracks)
                }
            }
        }
    }

    // Sizes the SurfaceView for the current mode and video aspect, then tells VLC about the new
    // window. It does nothing until the frame exists and has a nonzero size.
    fun applyViewport() {
        val frame = frameRef ?: return
        if (frame.width <= 0 || frame.height <= 0) return
        val viewport = videoViewport(aspectRatioMode, frame.width, frame.height, videoDisplayAspect)
        // The SurfaceView is always the frame's first and only child, added in the AndroidView
        // factory.
        val surface = frame.getChildAt(0)
        val params = surface.layoutParams as FrameLayout.LayoutParams
        // New layout params are set only when the size really changed; assigning them
        // unconditionally would request a layout on every call.
        if (params.width != viewport.width || params.height != viewport.height) {
            surface.layoutParams = FrameLayout.LayoutParams(viewport.width, viewport.height, Gravity.CENTER)
        }
        // For the stretched modes VLC is given the viewport's own proportions, e.g. "1920:1080",
        // so the picture fills the resized surface. Other modes pass null so VLC keeps the source
        // aspect.
        val aspectRatio = if (
            aspectRatioMode in setOf(AspectRatioMode.FILL, AspectRatioMode.RATIO_16_9, AspectRatioMode.RATIO_4_3)
        ) {
            "${viewport.width}:${viewport.height}"
        } else {
            null
        }
        val applied = Triple(viewport.width, viewport.height, aspectRatio)
        // getAndSet returns the previous triple, so native updates are sent only when the size or
        // aspect string differs from what was last applied.
        if (appliedViewport.getAndSet(applied) != applied) {
            runCatching { player.vlcVout.setWindowSize(viewport.width, viewport.height) }
            nativeCommand {
                // Scale 0 makes VLC fit the video to the window size just set.
                player.setScale(0f)
                player.setAspectRatio(aspectRatio)
            }
        }
    }

    // Applied only after the first Playing event, because VLC may not accept these adjustments
    // earlier. Delays are clamped to ±5000 ms and converted to microseconds, so 250 ms becomes
    // 250000. Live content always plays at rate 1; other content is clamped to 0.5..2.
    LaunchedEffect(audioDelayMs, subtitleDelayMs, playbackSpeed, mediaConfigured, tracksReady) {
        if (mediaConfigured && tracksReady) {
            nativeCommand {
                val audioDelayApplied = player.setAudioDelay(audioDelayMs.coerceIn(-5000, 5000) * 1000L)
                val subtitleDelayApplied = player.setSpuDelay(subtitleDelayMs.coerceIn(-5000, 5000) * 1000L)
                player.setRate(if (contentType == VideoType.LIVE) 1f else playbackSpeed.coerceIn(0.5f, 2f))
                // An error is reported only when a nonzero delay was refused; a refused zero delay
                // changes nothing.
                if ((!audioDelayApplied && audioDelayMs != 0) || (!subtitleDelayApplied && subtitleDelayMs != 0)) {
                    mainHandler.post {
                        if (alive.get()) {
                            latestOnTuningError?.invoke("Some playback adjustments are unavailable for this stream.")
                        }
                    }
                }
            }
        }
    }

    // Feeds the wait deadline every 500 ms. Time counts only while media is configured, playback
    // is wanted, the app is in the foreground and the player is waiting. Waiting means buffering,
    // retrying, or not yet playing. The deadline does not reset when waiting ends, so separate
    // waits add up until 30 s is reached.
    LaunchedEffect(Unit) {
        while (true) {
            val now = SystemClock.elapsedRealtime()
            val shouldWait = alive.get() && mediaConfigured && latestShouldPlay && inForeground.get() && waiting.get()
            if (waitDeadline.sample(now, shouldWait)) {
                timeoutAction.get()?.invoke()
            }
            delay(500L)
        }
    }

    // Until the first Playing event this always calls play(), even when paused is requested. The
    // Playing handler then pauses right away if isPlaying is false. Pausing also drops any pending
    // live retry.
    LaunchedEffect(isPlaying, mediaConfigured, videoSurfaceAttached) {
        if (mediaConfigured && videoSurfaceAttached) {
            nativeCommand {
                if (!isPlaying && tracksReady) {
                    cancelPendingRetries()
                    player.pause()
                } else {
                    player.play()
                }
            }
        }
    }

    DisposableEffect(lifecycleOwner, player) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // Pausing here sets inForeground false first, so the resulting Paused event is not
                // reported as a user pause.
                Lifecycle.Event.ON_STOP -> {
                    // Keep decoding while the activity is shown in picture-in-picture.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                        activity != null &&
                        activity.isInPictureInPictureMode
                    ) {
                        return@LifecycleEventObserver
                    }
                    inForeground.set(false)
                    cancelPendingRetries()
                    nativeCommand { player.pause() }
                }
                // Resumes only if playback is still wanted and both media and surface are ready;
                // otherwise the play/pause effect handles start-up later.
                Lifecycle.Event.ON_START -> {
                    inForeground.set(true)
                    if (latestShouldPlay && mediaConfigured && videoSurfaceAttached) {
                        nativeCommand { player.play() }
                    }
                }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // Starts a seek once media is configured; a null or negative target is ignored. It polls every
    // 100 ms for up to 10 s until VLC reports a length or is playing. After 10 s it continues even
    // if neither has happened.
    LaunchedEffect(seekCommand, seekCommandId, mediaConfigured) {
        val target = seekCommand ?: return@LaunchedEffect
        if (target < 0L || !mediaConfigured) return@LaunchedEffect
        // Recorded before waiting so the position loop reports the target right away instead of
        // the old time.
        pendingSeekTarget = target
        pendingSeekAt = SystemClock.elapsedRealtime()
        var waitedMs = 0
        while (true) {
            val ready = withContext(NativePlayerWorker.dispatcher) {
                alive.get() && (player.length > 0L || player.isPlaying)
            }
            if (ready || waitedMs >= 10_000) break
            delay(100L)
            waitedMs += 100
        }
        // Live content never seeks; the pending target is cleared so real positions are reported
        // again.
        if (contentType == VideoType.LIVE) {
            pendingSeekTarget = null
            return@LaunchedEffect
        }
        val seekable = withContext(NativePlayerWorker.dispatcher) {
            alive.get() && player.isSeekable
        }
        if (!seekable) {
            pendingSeekTarget = null
            return@LaunchedEffect
        }
        try {
            withContext<Unit>(NativePlayerWorker.dispatcher) {
                if (alive.get()) {
                    player.setTime(target)
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (alive.get()) {
                latestOnPlayerError?.invoke(error.message ?: "VLC seek failed")
            }
        }
    }

    // Reapplies sizing when the mode, the frame reference or VLC's reported display aspect
    // changes.
    LaunchedEffect(aspectRatioMode, mediaConfigured, frameRef, videoDisplayAspect) {
        if (mediaConfigured) {
            applyViewport()
        }
    }

    // Keyed on the selected track's id and index rather than the whole item, so changes to its
    // other fields don't rerun the selection.
    LaunchedEffect(
        selectedAudioTrack?.id,
        selectedAudioTrack?.index,
        audioTrackPreference,
        audioLanguage,
        tracksReady,
    ) {
        if (!tracksReady) return@LaunchedEffect
        try {
            // A track the built-in player couldn't decode is picked by its preference.
            if (audioTrackPreference != null) alive.selectInitialAudioTrack(player, audioTrackPreference, selectedAudioTrack, audioLanguage)
            else withContext<Unit>(NativePlayerWorker.dispatcher) {
                if (!alive.get()) return@withContext
                val audioTracks = player.audioTracks?.filter { it.id >= 0 }.orEmpty()
                // Matches the selected item by VLC id (its index field). If there is none, and a
                // language other than "auto" is set, the first track whose name contains it is
                // taken, ignoring case: "eng" matches "English". With no match the current track
                // stays.
                val target = selectedAudioTrack?.let { selected -> audioTracks.firstOrNull { it.id == selected.index } }
                    ?: audioTracks.takeIf { audioLanguage != "auto" }
                        ?.firstOrNull { it.name?.contains(audioLanguage, ignoreCase = true) == true }
                if (target != null && target.id != player.audioTrack) {
                    player.setAudioTrack(target.id)
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (alive.get()) {
                latestOnPlayerError?.invoke(error.message ?: "VLC audio track selection failed")
            }
        }
        // Republished after the change so the selected flags of the listed tracks follow VLC's new
        // choice.
        publishVlcTracks()
    }

    LaunchedEffect(subtitleTrack, subtitlesEnabled, tracksReady) {
        if (!tracksReady) return@LaunchedEffect
        withContext<Unit>(NativePlayerWorker.dispatcher) {
            if (!alive.get()) return@withContext
            // Track -1 turns subtitles off. When enabled with no track chosen, VLC's current
            // subtitle track is left as it is.
            if (!subtitlesEnabled) {
                player.setSpuTrack(-1)
            } else if (subtitleTrack != null) {
                player.setSpuTrack(subtitleTrack.index)
            }
        }
        publishVlcTracks()
    }

    // Polls VLC every 500 ms on the worker for time, length, play state and decoder counters. From
    // these it updates the recovery budget, diagnostics, the pending seek, stall detection and the
    // reported position.
    LaunchedEffect(Unit) {
        while (true) {
            if (mediaConfigured) {
                val snapshot = withContext(NativePlayerWorker.dispatcher) {
                    if (!alive.get()) return@withContext null
                    val media = player.media
                    // The media reference taken from the player is released in finally even when
                    // reading stats throws.
                    val stats = try {
                        media?.stats
                    } finally {
                        media?.release()
                    }
                    VlcSnapshot(
                        player.time,
                        player.length,
                        player.isPlaying,
                        videoFrames = stats?.displayedPictures?.toLong(),
                        audioBuffers = stats?.playedAbuffers?.toLong(),
                        hasVideo = player.videoTracksCount > 0,
                    )
                }
                if (snapshot != null) {
                    val (positionMs, durationMs, playing) = snapshot
                    // Only smooth, wanted, foreground playback counts as healthy for the recovery
                    // budget; anything else marks it interrupted.
                    if (playing && latestShouldPlay && inForeground.get() && !waiting.get()) {
                        recoveryBudget.healthy(SystemClock.elapsedRealtime())
                    } else {
                        recoveryBudget.interrupted()
                    }
                    latestOnDiagnostics?.let { reportDiagnostics ->
                        val displayRatio = videoDisplayAspect
                            .takeIf { it.isFinite() }
                            ?.let { "Display ratio %.2f".format(it) }
                            ?: ""
                        reportDiagnostics(
                            PlaybackDiagnostics(
                                "Compatible (VLC)",
                                "PCM stereo",
                                displayRatio,
                                snapshot.videoFrames ?: 0L,
                                snapshot.audioBuffers ?: 0L,
                            ),
                        )
                    }
                    // A seek to 60000 ms is settled once the position reads 58500..61500, or after
                    // 10 s of playing since the seek, whichever comes first.
                    val pendingTarget = pendingSeekTarget
                    // The pending seek is settled once the position reaches it, or it has been playing too long.
                    val seekSettled = pendingTarget == null ||
                        abs(positionMs - pendingTarget) <= 1500L ||
                        (playing && SystemClock.elapsedRealtime() - pendingSeekAt >= 10_000L)
                    if (seekSettled) {
                        pendingSeekTarget = null
                    }
                    val videoFrames = snapshot.videoFrames
                    val audioBuffers = snapshot.audioBuffers
                    if (videoFrames != null && audioBuffers != null) {
                        latestOnFrameProgress?.invoke(videoFrames, audioBuffers)
                        // Stall detection runs only while playing as requested in the foreground,
                        // with no pending seek and at least one video track. Audio-only streams
                        // and seeks therefore never count as stalls.
                        val stallActive = playing && latestShouldPlay && inForeground.get() &&
                            pendingSeekTarget == null && snapshot.hasVideo
                        if (videoStallTracker.sample(SystemClock.elapsedRealtime(), videoFrames, audioBuffers, stallActive)) {
                            latestOnVideoDecoderStalled?.invoke()
                        }
                    }
                    // Until the seek settles the target is reported as the position so a seek bar
                    // does not jump back. Negative time or length values are reported as 0.
                    latestOnPositionUpdate?.invoke(
                        if (seekSettled) positionMs.coerceAtLeast(0L) else pendingTarget!!,
                        durationMs.coerceAtLeast(0L),
                        playing,
                    )
                }
            }
            delay(500L)
        }
    }

    // Wires VLC events, the retry logic and the media for this player, and tears everything down
    // on dispose. failed is only touched here and in the functions defined inside.
    DisposableEffect(Unit) {
        val disposed = AtomicBoolean(false)
        var failed = false

        // Reports a permanent failure once; waiting is cleared so the wait deadline stops
        // counting.
        fun fail(message: String) {
            if (failed) return
            failed = true
            waiting.set(false)
            latestOnPlaybackStatus?.invoke(PlaybackStatus.FAILED)
            latestOnPlayerError?.invoke(message)
        }

        // Only live content retries, and only one retry at a time, while not failed, wanted and in
        // the foreground. nextDelay returns null once the recovery budget is used up, which
        // becomes a permanent failure.
        fun scheduleRetry() {
            if (contentType != VideoType.LIVE || retryScheduled.get() || failed ||
                !latestShouldPlay || !inForeground.get()
            ) return
            val delayMs = recoveryBudget.nextDelay(SystemClock.elapsedRealtime())
            if (delayMs == null) {
                fail("Stream keeps disconnecting. Check your connection or try another channel.")
                return
            }
            retryScheduled.set(true)
            // Marked as waiting so the deadline keeps counting during the retry delay and
            // reconnection.
            waiting.set(true)
            latestOnPlaybackStatus?.invoke(PlaybackStatus.RETRYING)
            mainHandler.postDelayed({
                retryScheduled.set(false)
                if (latestShouldPlay && inForeground.get()) {
                    // The restart runs on the worker. Stop and play reopen the stream, and play is
                    // skipped if playback was unwanted by then. An exception schedules another
                    // retry through the main thread.
                    NativePlayerWorker.execute {
                        val result = runCatching {
                            if (alive.get()) {
                                player.stop()
                                if (latestShouldPlay && inForeground.get()) {
                                    player.play()
                                }
                            }
                        }
                        if (result.exceptionOrNull() != null) {
                            mainHandler.post {
                                if (alive.get()) {
                                    scheduleRetry()
                                }
                            }
                        }
                    }
                }
            }, delayMs)
        }

        // Called by the wait loop after 30 s of accumulated waiting: live content retries,
        // anything else fails with a matching message.
        timeoutAction.set {
            if (contentType == VideoType.LIVE) {
                scheduleRetry()
            } else {
                fail("Playback did not start or resume within 30 seconds. Check your provider or connection.")
            }
        }
        player.setEventListener { event ->
            if (disposed.get()) return@setEventListener
            when (event.type) {
                MediaPlayer.Event.EndReached -> {
                    latestOnPlaybackStatus?.invoke(PlaybackStatus.ENDED)
                    // A live stream that ends is treated as a disconnect and reconnected.
                    if (contentType == VideoType.LIVE) {
                        scheduleRetry()
                    }
                }
                MediaPlayer.Event.EncounteredError -> {
                    if (contentType == VideoType.LIVE) {
                        scheduleRetry()
                        return@setEventListener
                    }
                    fail("VLC playback encountered an error")
                }
                MediaPlayer.Event.Buffering -> {
                    if (failed) return@setEventListener
                    // Any value below 100 percent counts as buffering. READY is announced at 100
                    // only after the first Playing event, which reports READY itself.
                    val buffering = event.buffering < 100f
                    waiting.set(buffering)
                    if (buffering) {
                        recoveryBudget.interrupted()
                        latestOnPlaybackStatus?.invoke(PlaybackStatus.BUFFERING)
                    } else if (tracksReady) {
                        latestOnPlaybackStatus?.invoke(PlaybackStatus.READY)
                    }
                }
                MediaPlayer.Event.Playing -> {
                    if (failed) return@setEventListener
                    waiting.set(false)
                    recoveryBudget.healthy(SystemClock.elapsedRealtime())
                    cancelPendingRetries()
                    latestOnPlaybackStatus?.invoke(PlaybackStatus.READY)
                    // The first Playing event sets tracksReady, which unlocks the delay,
                    // audio-track and subtitle effects and the pause path of the play/pause
                    // effect.
                    tracksReady = true
                    publishVlcTracks()
                    // Pairs with the play/pause effect, which calls play() before tracks are ready
                    // even when paused is requested.
                    if (!latestShouldPlay) {
                        nativeCommand { player.pause() }
                    }
                }
                MediaPlayer.Event.Paused -> {
                    // Pauses caused by leaving the foreground are not reported, since inForeground
                    // is already false then.
                    if (inForeground.get()) {
                        latestOnPlaybackPaused?.invoke()
                    }
                }
                MediaPlayer.Event.Vout,
                MediaPlayer.Event.ESAdded,
                MediaPlayer.Event.ESDeleted -> {
                    // Output and stream changes can add or remove tracks, so the lists are
                    // republished once playback has started.
                    if (tracksReady) {
                        publishVlcTracks()
                    }
                }
            }
        }
        try {
            // A blank URL throws here and is reported as a setup failure; surrounding whitespace
            // is trimmed before parsing.
            require(streamUrl.isNotBlank()) { "Stream URL is empty" }
            val media = Media(vlc, Uri.parse(streamUrl.trim()))
            // Only User-Agent and Referer become VLC options; any non-empty header map also
            // disables cookie forwarding.
            headers["User-Agent"]?.let { media.addOption(":http-user-agent=$it") }
            headers["Referer"]?.let { media.addOption(":http-referrer=$it") }
            if (headers.isNotEmpty()) {
                media.addOption(":no-http-forward-cookies")
            }
            // The second argument leaves hardware decoding unforced, so VLC may still choose
            // software.
            media.setHWDecoderEnabled(hardwareDecoderMode != HardwareDecoderMode.SOFTWARE, false)
            // Network caching is at least 300 ms; a 100 ms buffer setting becomes 300.
            media.addOption(":network-caching=${bufferSize.durationMs.coerceAtLeast(300)}")
            player.setMedia(media)
            // The player keeps its own reference after setMedia, so the local one is released
            // right away.
            media.release()
            // Setting this starts the effects that wait for configured media.
            mediaConfigured = true
        } catch (error: Exception) {
            latestOnPlaybackStatus?.invoke(PlaybackStatus.FAILED)
            latestOnPlayerError?.invoke(error.message ?: "VLC player setup failed")
        }
        onDispose {
            // Set first so events still in flight are ignored, then alive is cleared so queued
            // commands and posted callbacks do nothing.
            disposed.set(true)
            timeoutAction.set(null)
            alive.set(false)
            cancelPendingRetries()
            mediaConfigured = false
            videoSurfaceAttached = false
            tracksReady = false
            // Teardown runs on the worker after any commands already queued; the outer wrapper's
            // awaitIdle waits for it. LibVLC is released last because the player was created from
            // it.
            NativePlayerWorker.execute {
                runCatching {
                    player.stop()
                    player.vlcVout.detachViews()
                    player.release()
                    vlc.release()
                }
            }
        }
    }

    // The frame holds one SurfaceView that applyViewport resizes and centres; clipping keeps a
    // surface larger than the frame from drawing outside it.
    AndroidView(
        modifier = modifier,
        factory = {
            FrameLayout(appContext).apply {
                keepScreenOn = isPlaying
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                )
            }.also { frameLayout ->
                val view = SurfaceView(appContext).apply {
                    keepScreenOn = isPlaying
                    layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT,
                    )
                }
                frameLayout.clipChildren = true
                frameLayout.clipToPadding = true
                frameLayout.addView(view)
                // Setting frameRef reruns the viewport effect once media is configured.
                frameRef = frameLayout
                runCatching {
                    player.vlcVout.setVideoView(view)
                    // VLC reports the visible size and sample aspect ratio here. The display
                    // aspect is visible width over height times the SAR: 1440x1080 with SAR 4:3
                    // gives 1.33 × 1.33 ≈ 1.78.
                    player.vlcVout.attachViews { _, _, _, visibleWidth, visibleHeight, sarNum, sarDen ->
                        if (alive.get() && visibleWidth > 0 && visibleHeight > 0) {
                            val sampleAspect = if (sarNum > 0 && sarDen > 0) sarNum.toFloat() / sarDen else 1f
                            videoDisplayAspect = visibleWidth.toFloat() / visibleHeight * sampleAspect
                        }
                    }
                    // Stays false if attaching fails, which keeps the play/pause effect and
                    // ON_START from starting playback.
                    videoSurfaceAttached = true
                }.onFailure { err ->
                    latestOnPlayerError?.invoke(err.message ?: "VLC video surface setup failed")
                }
                frameLayout.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
                    val width = right - left
                    val height = bottom - top
                    // Only real size changes reapply the viewport; moves that keep the size are
                    // skipped.
                    if (width > 0 && height > 0 && (width != oldRight - oldLeft || height != oldBottom - oldTop)) {
                        applyViewport()
                    }
                }
            }
        },
        update = { layout ->
            layout.keepScreenOn = isPlaying
            (layout.getChildAt(0) as? SurfaceView)?.keepScreenOn = isPlaying
            if (layout.width > 0 && layout.height > 0) {
                // Runs on each recomposition; the size and cache checks inside applyViewport keep
                // repeated calls from resending native commands.
                applyViewport()
            }
        },
    )
}

/** True while the activity is at least started. */
@Composable
internal fun rememberPlayerForeground(): Boolean =
    LocalLifecycleOwner.current.lifecycle.currentStateAsState().value.isAtLeast(Lifecycle.State.STARTED)

/** Counts time spent waiting (only while shouldWait); true once 30 s have gathered, then starts again. */
internal class PlaybackWaitDeadline {
    // Accumulated waiting time. It is cleared only when the deadline fires, not when waiting
    // stops.
    private var waitedMs = 0L
    // Time of the previous sample; 0 means no sample yet, so the first call counts nothing.
    private var last = 0L

    // Adds the gap since the last sample only when shouldWait is true, but always moves last
    // forward, so time spent not waiting is never counted later. Sampled every 500 ms while
    // waiting, the call 60 samples after the first reaches 30000 ms, returns true and starts again
    // from 0.
    fun sample(now: Long, shouldWait: Boolean): Boolean {
        if (shouldWait && last > 0L) waitedMs += now - last
        last = now
        if (waitedMs < 30_000L) return false
        waitedMs = 0L
        return true
    }
}
