/*
 * Clears the local pairing through the client, then resets the screen state to an unpaired start
 * with no configuration or channels and both pages back at one. busy stays raised for the whole
 * call and is lowered in finally, and any exception becomes the error text.
 */
package com.obreza.app

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

internal suspend fun clearPairing(
    client: PlatformEnrollmentClient,
    busy: MutableState<Boolean>,
    paired: MutableState<Boolean>,
    configuration: MutableState<JsonObject?>,
    selected: MutableState<Channel?>,
    channels: MutableState<List<Channel>>,
    confirmReset: MutableState<Boolean>,
    catalogPage: MutableState<Int>,
    messagesPage: MutableState<Int>,
    error: MutableState<String?>,
) {
    busy.value = true
    try {
        client.clearLocalPairing()
        // State is reset only after clearLocalPairing returns, so a failure leaves the previous
        // state in place.
        paired.value = false
        configuration.value = null
        selected.value = null
        channels.value = emptyList()
        confirmReset.value = false
        catalogPage.value = 1
        messagesPage.value = 1
    } catch (ex: Exception) {
        error.value = message(ex)
    } finally {
        busy.value = false
    }
}
