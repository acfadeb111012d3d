package com.obreza.app

import java.util.concurrent.atomic.AtomicBoolean

import org.videolan.libvlc.MediaPlayer

private suspend fun AtomicBoolean.isSeekableWhileAlive(mediaPlayer: MediaPlayer): Boolean = NativePlayerWorker.submit {
    get() && mediaPlayer.isSeekable
}
