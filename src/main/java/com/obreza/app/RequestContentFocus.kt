/*
 * Waits 150 ms, then requests focus, discarding any exception the request throws.
 */
package com.obreza.app

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

private suspend fun requestContentFocusAfterDelay(contentFocus: FocusRequester) {
    delay(150)
    runCatching { contentFocus.requestFocus() }
}
