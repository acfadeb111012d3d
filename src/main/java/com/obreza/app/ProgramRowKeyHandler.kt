/*
 * Key handler that moves focus to programFocus on Right while selectedPrograms is non-empty.
 */
package com.obreza.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key

internal class ProgramRowKeyHandler(
    private val selectedPrograms: List<EpgProgram>,
    private val scope: LazyItemScope,
    private val programFocus: FocusRequester
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up, other keys, and Right with no programs return false, so default handling
        // continues.
        val handled = event.type == KeyEventType.KeyDown && event.key == Key.DirectionRight && selectedPrograms.isNotEmpty()
        // A failure inside requestFocus is swallowed by runCatching, but the event is still
        // reported as handled.
        if (handled) runCatching { programFocus.requestFocus() }
        return handled
    }
}
