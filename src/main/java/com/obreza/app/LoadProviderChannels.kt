/*
 * Fetches the channel list for data into channels and resets libraryPage to 1, with busy set
 * during the call.
 */
package com.obreza.app

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import java.util.concurrent.CancellationException

suspend fun loadProviderChannels(client: PlatformEnrollmentClient, data: JsonObject, busy: MutableState<Boolean>, error: MutableState<String?>, channels: MutableState<List<Channel>>, libraryPage: MutableState<Int>) {
    busy.value = true
    error.value = ""
    try {
        channels.value = client.providerChannels(data)
        // This runs only after a successful fetch, so a failure keeps the old list and page.
        libraryPage.value = 1
    } catch (ex: Exception) {
        if (ex is CancellationException) throw ex
        error.value = message(ex)
    } finally {
        busy.value = false
    }
}
