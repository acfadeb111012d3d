/*
 * Stops a player and then releases it and its LibVLC instance, packaged as a callable action.
 */
package com.obreza.app

import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.MediaPlayer

internal class ReleasePlayerAction(
    private val mediaPlayer: MediaPlayer,
    private val libVLC: LibVLC,
) : () -> Unit {
    override fun invoke() {
        stopAndRelease()
    }

    fun stopAndRelease() {
        // Nested finally blocks make sure that a throw from stop or from the player release still
        // releases the objects that follow.
        try {
            mediaPlayer.stop()
        } finally {
            try {
                mediaPlayer.release()
            } finally {
                libVLC.release()
            }
        }
    }
}
