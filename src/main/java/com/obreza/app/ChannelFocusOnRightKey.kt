/*
 * Key handler that sends focus to the channel list when the right arrow is pressed down and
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

private class ChannelFocusOnRightKey(
    private val scope: LazyItemScope,
    private val channelFocus: FocusRequester,
) : (KeyEvent) -> Boolean {

    override fun invoke(event: KeyEvent): Boolean {
        return if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionRight) {
            // A failed focus request, such as one on an unattached requester, is swallowed, but
            // the key is still reported as handled.
            runCatching { channelFocus.requestFocus() }
            true
        } else {
            false
        }
    }
}
