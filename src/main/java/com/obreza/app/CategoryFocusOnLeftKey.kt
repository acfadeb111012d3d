/*
 * Key handler that sends focus to the category list when the left arrow is pressed down and
 * consumes that event; key-up events and other keys return false so they pass on.
 */
package com.obreza.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private class CategoryFocusOnLeftKey(
    private val scope: LazyItemScope,
    private val categoryFocus: FocusRequester,
) : (KeyEvent) -> Boolean {

    override fun invoke(event: KeyEvent): Boolean {
        return if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionLeft) {
            // runCatching swallows the exception requestFocus throws when the requester is not
            // attached, and the key still counts as handled.
            runCatching { categoryFocus.requestFocus() }
            true
        } else {
            false
        }
    }
}
