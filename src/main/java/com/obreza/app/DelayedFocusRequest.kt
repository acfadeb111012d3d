/*
 * Waits 100 ms, then asks the requester for focus; any exception from the request is discarded.
 */
package com.obreza.app

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

internal class DelayedFocusRequest(
    private val retryFocusRequester: FocusRequester
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        delay(100)
        runCatching { retryFocusRequester.requestFocus() }
    }
}
