package com.obreza.app

import android.os.Handler
import android.os.SystemClock
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

/** Drops every pending post on the handler (retries among them) and clears the retry flag. */
internal fun Handler.cancelPendingRetries(retryScheduled: AtomicBoolean) {
    removeCallbacksAndMessages(null)
    retryScheduled.set(false)
}

/** Reports a failure once; later errors are dropped until buffering clears the flag. */
internal fun reportFailure(
    playbackFailed: AtomicBoolean,
    latestOnPlaybackStatus: State<((PlaybackStatus) -> Unit)?>,
    latestOnPlayerError: State<((Throwable) -> Unit)?>,
    error: Throwable,
) {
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
    if (contentType != VideoType.LIVE || retryScheduled.get() || playbackFailed.get() ||
        !latestShouldPlay.value || !inForeground.get()
    ) return
    val delayMs = recoveryBudget.nextDelay(SystemClock.elapsedRealtime())
        ?: return reportFailure(playbackFailed, latestOnPlaybackStatus, latestOnPlayerError,
            error ?: IOException("Stream keeps disconnecting. Check your connection or try another channel."))
    retryScheduled.set(true)
    latestOnPlaybackStatus.value?.invoke(PlaybackStatus.RETRYING)
    mainHandler.postDelayed({
        retryScheduled.set(false)
        if (latestShouldPlay.value && inForeground.get()) {
            exoPlayer.prepare()
            exoPlayer.play()
        }
    }, delayMs)
}
