/*
 * Runs the settings load inside the IO dispatcher, so the network call starts off the main thread.
 * LoadAppSettings still switches to Main before touching state, and this call suspends until
 * loading finishes or fails.
 */
package com.obreza.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LoadSettingsOnIo(
    private val telegramContactState: MutableState<String>,
    private val supportContactState: MutableState<String>,
    private val whatsappContactState: MutableState<String>
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        withContext(Dispatchers.IO) {
            LoadAppSettings(
                telegramContactState = telegramContactState,
                supportContactState = supportContactState,
                whatsappContactState = whatsappContactState
            ).invoke()
        }
    }
}
