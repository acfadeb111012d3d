/*
 * Consumes Left and Right key-downs by seeking a fixed step back or forward through seekBy, and
 * returns false for every other event so it can reach other handlers. The position and duration
 * are fixed when the handler is built.
 */
package com.obreza.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Left/Right remote keys seek ±[seekMs].
 */
class ReferencePlayerOverlaySeekKeyHandler(
    private val seekMs: Long,
    private val position: Long,
    private val duration: Long,
    private val onSeek: (Long) -> Unit,
    private val osd: MutableState<String?>,
) : (KeyEvent) -> Boolean {

    override fun invoke(event: KeyEvent): Boolean {
        val key = event.key
        return when {
            // Only KeyDown counts, so the matching KeyUp of an arrow returns false.
            event.type == KeyEventType.KeyDown && (key == Key.DirectionLeft || key == Key.DirectionRight) -> {
                // Left negates the step: with seekMs of 10000, Left passes -10000 and Right passes
                // 10000.
                seekBy(position, duration, onSeek, osd, if (key == Key.DirectionLeft) -seekMs else seekMs)
                true
            }
            else -> false
        }
    }
}
