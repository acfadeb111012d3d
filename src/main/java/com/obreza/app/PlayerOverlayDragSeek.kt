/*
 * Turns horizontal drags into a seek. The drag start and each move set a 0–1 fraction from the
 * pointer's x over the width, and only the drag end seeks to that fraction times the duration.
 * Every event except cancel refreshes the interaction time, and cancel clears the scrubbing flag
 * without seeking.
 */
package com.obreza.app

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope

// Scrubbing updates the fraction while dragging; the seek happens only when the drag ends.
suspend fun PointerInputScope.detectDragSeek(lastInteractionAt: MutableLongState, isScrubbing: MutableState<Boolean>, scrubFraction: MutableFloatState, onSeek: (Long) -> Unit, durationMs: Long) {
    // For example, x 150 on a width of 600 gives 0.25, so a duration of 80000 ms seeks to 20000
    // ms; an x outside the area is clamped to 0 or 1.
    detectHorizontalDragGestures(
        onDragStart = { offset -> lastInteractionAt.longValue = System.currentTimeMillis(); isScrubbing.value = true; scrubFraction.floatValue = (offset.x / size.width).coerceIn(0f, 1f) },
        onDragEnd = { lastInteractionAt.longValue = System.currentTimeMillis(); onSeek((scrubFraction.floatValue * durationMs).toLong()); isScrubbing.value = false },
        onDragCancel = { isScrubbing.value = false },
        onHorizontalDrag = { change: PointerInputChange, _ -> change.consume(); lastInteractionAt.longValue = System.currentTimeMillis(); scrubFraction.floatValue = (change.position.x / size.width).coerceIn(0f, 1f) })
}
