package com.obreza.app

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Pointer-input handler that updates the last-user-interaction timestamp
 * at the start of every gesture, observed in the initial pass.
 */
internal suspend fun PointerInputScope.trackInteraction(
    lastInteractionAtState: MutableLongState
) {
    awaitEachGesture {
        // The Initial pass sees the first event before children consume it, so taps on buttons
        // also count. One timestamp is recorded per gesture.
        awaitPointerEvent(PointerEventPass.Initial)
        lastInteractionAtState.longValue = System.currentTimeMillis()
    }
}
