/*
 * Waits 150 ms, then requests focus on the given requester, discarding any failure the request
 * raises.
 */
package com.obreza.app

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class ReferenceFocusDelay(private val focus: FocusRequester) {
    suspend operator fun invoke(scope: CoroutineScope) {
        delay(150)
        runCatching { focus.requestFocus() }
    }
}
