package com.obreza.app

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.input.pointer.PointerInputScope

/** Seek-bar taps: map the tapped fraction of the bar's width straight to a
 *  position. Does nothing unless `duration > 0` and the controls are enabled. */
suspend fun PointerInputScope.seekOnTap(
    duration: Long,
    controlsEnabled: Boolean,
    onSeek: (Long) -> Unit,
    interaction: MutableLongState,
) {
    // Checked once when the pointer scope starts: with no duration or disabled controls, no tap
    // detector is installed.
    if (duration <= 0L || !controlsEnabled) return
    // Clamped to the bar. For example, x=300 on a width of 1200 with duration 60000 seeks to
    // 15000.
    detectTapGestures(onTap = { tap ->
        writeInteractionTime(interaction, System.currentTimeMillis())
        val fraction = (tap.x / size.width).coerceIn(0f, 1f)
        onSeek((fraction * duration).toLong())
    })
}
