/*
 * Tears down the player when the Compose effect is disposed. It marks the effect disposed, clears
 * the pending timeout and retries, and resets the readiness states. It then cuts off native access
 * before it hands the release to NativePlayerWorker.retire.
 */
package com.obreza.app

import android.os.Handler

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.MediaPlayer

private class PlayerTeardownEffect(
    private val disposed: AtomicBoolean,
    private val timeoutAction: AtomicReference<Runnable?>,
    private val mainHandler: Handler,
    private val retryScheduled: AtomicBoolean,
    private val mediaConfigured: MutableState<Boolean>,
    private val videoSurfaceAttached: MutableState<Boolean>,
    private val tracksReady: MutableState<Boolean>,
    private val alive: AtomicBoolean,
    private val mediaPlayer: MediaPlayer,
    private val libVLC: LibVLC,
) : DisposableEffectResult {
    override fun dispose() {
        disposed.set(true)
        timeoutAction.set(null)
        mainHandler.cancelPendingRetries(retryScheduled)
        mediaConfigured.value = false
        videoSurfaceAttached.value = false
        tracksReady.value = false

        // Block all further native media access before submitting the teardown.
        runCatching { mediaPlayer.setEventListener(null) }
        // Tasks guarded by this flag check it first, so once it is false they skip the player
        // instead of touching one that is being released. The listener is cleared first so no
        // callbacks arrive during teardown.
        alive.set(false)
        runCatching { mediaPlayer.vlcVout.detachViews() }

        NativePlayerWorker.retire(
            ReleasePlayerAction(mediaPlayer, libVLC),
        )
    }
}
