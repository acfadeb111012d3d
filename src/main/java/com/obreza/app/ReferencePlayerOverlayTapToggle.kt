package com.obreza.app

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * A single tap toggles the control surface and records the interaction time.
 */
suspend fun PointerInputScope.toggleOnTap(visible: MutableState<Boolean>, interaction: MutableLongState) {
    // Any single tap flips visibility, showing hidden controls or hiding shown ones; the
    // interaction time is recorded either way.
    detectTapGestures(onTap = {
        writeVisible(
            visible,
            !readVisible(
                visible,
            ),
        )
        writeInteractionTime(interaction, System.currentTimeMillis())
    })
}
