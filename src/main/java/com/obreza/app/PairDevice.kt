/*
 * Pairs the device with the entered code and then reloads state through refresh, with busy set
 * during the call and failures other than cancellation shown as error text.
 */
package com.obreza.app

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import java.util.concurrent.CancellationException

suspend fun pairDevice(client: PlatformEnrollmentClient, busy: MutableState<Boolean>, error: MutableState<String?>, code: MutableState<String>, paired: MutableState<Boolean>, catalogPage: MutableState<Int>, messagesPage: MutableState<Int>, configuration: MutableState<JsonObject?>, channels: MutableState<List<Channel>>, selectedCatalogId: MutableState<String?>, selected: MutableState<Channel?>, mayPlay: MutableState<Boolean>) {
    busy.value = true
    error.value = ""
    try {
        client.pair(code.value)
        paired.value = true
        code.value = ""
        // refresh runs only if pair returned without throwing. If refresh throws, paired stays
        // true and the code stays cleared.
        refresh(client, catalogPage, messagesPage, configuration, channels, selectedCatalogId, selected, mayPlay)
    } catch (ex: Exception) {
        if (ex is CancellationException) throw ex
        error.value = message(ex)
    } finally {
        busy.value = false
    }
}
