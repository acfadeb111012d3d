/*
 * Fetches app settings over the network and applies the contacts only when the response reports
 * success and carries data. Any exception ends the call quietly, so the shown contacts keep their
 * current values.
 */
package com.obreza.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LoadAppSettings(
    private val telegramContactState: MutableState<String>,
    private val supportContactState: MutableState<String>,
    private val whatsappContactState: MutableState<String>
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        try {
            val response = RetrofitClient.instance.getAppSettings()
            if (response.success && response.data != null) {
                val data = response.data
                // State holders are written on the main dispatcher, while the fetch runs in the
                // caller's context, such as the IO dispatcher that LoadSettingsOnIo provides.
                withContext(Dispatchers.Main) {
                    ApplyContactSettings(
                        data = data,
                        telegramContactState = telegramContactState,
                        supportContactState = supportContactState,
                        whatsappContactState = whatsappContactState
                    ).invoke()
                }
            }
        } catch (_: Exception) {
            // Errors are ignored; the current contact values stay unchanged.
        }
    }
}
