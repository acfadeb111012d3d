/*
 * Reads the position, length, play state and media stats into a VlcSnapshot on NativePlayerWorker.
 * It returns null when the receiver flag is false or any read throws.
 */
package com.obreza.app

import java.util.concurrent.atomic.AtomicBoolean

import org.videolan.libvlc.MediaPlayer

private suspend fun AtomicBoolean.captureVlcSnapshot(player: MediaPlayer): VlcSnapshot? = NativePlayerWorker.submit {
    if (!get()) return@submit null
    runCatching {
        val media = player.media
        try {
            val mediaStats = media?.stats
            VlcSnapshot(
                position = player.time,
                duration = player.length,
                playing = player.isPlaying,
                videoFrames = mediaStats?.displayedPictures?.toLong(),
                audioBuffers = mediaStats?.playedAbuffers?.toLong(),
                hasVideo = player.videoTracksCount > 0,
            )
        } finally {
            // Releases the media fetched above whether or not building the snapshot threw.
            media?.release()
        }
    }.getOrNull()
}
