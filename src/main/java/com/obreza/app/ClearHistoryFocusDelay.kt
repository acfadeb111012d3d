/*
 * Waits 120 ms, then asks the cancel focus requester for focus, swallowing any exception the
 * request throws.
 */
package com.obreza.app

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class ClearHistoryFocusDelay(private val cancelFocus: FocusRequester) {
    suspend operator fun invoke(scope: CoroutineScope) {
        delay(120)
        runCatching { cancelFocus.requestFocus() }
    }
}
