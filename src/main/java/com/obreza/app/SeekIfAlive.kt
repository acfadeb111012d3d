/*
 * Sets the playback time to targetMs on NativePlayerWorker unless the receiver flag is false.
 */
package com.obreza.app

import java.util.concurrent.atomic.AtomicBoolean

import org.videolan.libvlc.MediaPlayer

private suspend fun AtomicBoolean.seekIfAlive(mediaPlayer: MediaPlayer, targetMs: Long) {
    NativePlayerWorker.submit {
        if (get()) {
            mediaPlayer.time = targetMs
        }
    }
}
