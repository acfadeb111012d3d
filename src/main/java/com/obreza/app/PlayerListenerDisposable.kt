/*
 * Tears down a player when its Compose effect leaves. It clears the pending timeout action and
 * cancels queued retries through the shared retry flag. It then detaches both listeners, stops the
 * player and releases it.
 */
package com.obreza.app

import android.os.Handler
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.media3.exoplayer.ExoPlayer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

internal class PlayerListenerDisposable(
    private val timeoutAction: AtomicReference<Any?>,
    private val disposableEffectScope: DisposableEffectScope,
    private val mainHandler: Handler,
    private val retryScheduled: AtomicBoolean,
    private val exoPlayer: ExoPlayer,
    private val listener: VideoPlayerListener,
    private val analytics: VideoPlayerAnalyticsListener
) : DisposableEffectResult {
    override fun dispose() {
        timeoutAction.set(null)
        mainHandler.cancelPendingRetries(retryScheduled)
        // Each teardown step has its own runCatching, so a throw while removing listeners or
        // stopping does not skip release.
        runCatching {
            exoPlayer.removeListener(listener)
            exoPlayer.removeAnalyticsListener(analytics)
        }
        runCatching { exoPlayer.stop() }
        runCatching { exoPlayer.release() }
    }
}
