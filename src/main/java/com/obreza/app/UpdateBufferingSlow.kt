/*
 * Flags buffering as slow only if the status is still BUFFERING 3.5 seconds after this call,
 * clearing the flag first in either case.
 */
package com.obreza.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun updateBufferingSlow(
    playbackStatus: MutableState<PlaybackStatus>,
    isBufferingSlow: MutableState<Boolean>
) {
    if (playbackStatus.value != PlaybackStatus.BUFFERING) {
        isBufferingSlow.value = false
    } else {
        isBufferingSlow.value = false
        delay(3500)
        if (playbackStatus.value == PlaybackStatus.BUFFERING) {
            isBufferingSlow.value = true
        }
    }
}
