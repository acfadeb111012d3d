package com.obreza.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key

internal class FocusOnLeftKeyHandler(
    private val scope: LazyItemScope,
    private val leftFocus: FocusRequester
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Left always moves focus to leftFocus and is consumed even if focusing fails, so
        // default Left navigation never runs.
        val handled = event.type == KeyEventType.KeyDown && event.key == Key.DirectionLeft
        if (handled) runCatching { leftFocus.requestFocus() }
        return handled
    }
}
