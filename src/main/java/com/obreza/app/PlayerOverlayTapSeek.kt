package com.obreza.app

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.input.pointer.PointerInputScope

// Seeks to the tapped horizontal position, taken as a fraction of the duration.
suspend fun PointerInputScope.detectTapSeek(onSeek: (Long) -> Unit, durationMs: Long, lastInteractionAt: MutableLongState) {
    // The fraction is clamped to 0..1, so a tap never seeks outside the duration. With width 1000,
    // x 250 and 60000 ms, it seeks to 15000.
    detectTapGestures { offset -> lastInteractionAt.longValue = System.currentTimeMillis(); onSeek(((offset.x / size.width).coerceIn(0f, 1f) * durationMs).toLong()) }
}
