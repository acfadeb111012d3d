/*
 * Maps a horizontal drag to a seek position as the pointer's x fraction of the width, clamped to
 * 0..1. The position is written to sliderValue while scrubbing is true, and each move stamps
 * interaction with the current time.
 */
package com.obreza.app

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectSeekDrag(
    duration: Long,
    controlsEnabled: Boolean,
    scrubbing: MutableState<Boolean>,
    sliderValue: MutableFloatState,
    onSeek: (Long) -> Unit,
    interaction: MutableLongState,
) {
    // Without a positive duration or with controls disabled, no detector starts, so drags are
    // ignored.
    if (duration <= 0 || !controlsEnabled) return

    // On release, a value of 0.25 on a 200000 ms duration seeks to 50000 ms. A cancelled drag only
    // clears scrubbing.
    detectHorizontalDragGestures(
        onDragStart = {
            scrubbing.value = true
            sliderValue.floatValue = (it.x / size.width).coerceIn(0f, 1f)
        },
        onHorizontalDrag = { change: PointerInputChange, _ ->
            change.consume()
            interaction.longValue = System.currentTimeMillis()
            sliderValue.floatValue = (change.position.x / size.width).coerceIn(0f, 1f)
        },
        onDragEnd = {
            onSeek((sliderValue.floatValue * duration).toLong())
            scrubbing.value = false
        },
        onDragCancel = { scrubbing.value = false },
    )
}
