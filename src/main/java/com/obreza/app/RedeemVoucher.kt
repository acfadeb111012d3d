/*
 * Redeems the entered voucher through the client's redeem_voucher action, then reloads catalog,
 * messages, configuration and channel state through refresh. busy brackets the whole call and is
 * lowered in finally.
 */
package com.obreza.app

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import java.util.concurrent.CancellationException

internal suspend fun redeemVoucher(
    client: PlatformEnrollmentClient,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    voucher: MutableState<String>,
    catalogPage: MutableState<Int>,
    messagesPage: MutableState<Int>,
    configuration: MutableState<JsonObject?>,
    channels: MutableState<List<Channel>>,
    selectedCatalogId: MutableState<String?>,
    selected: MutableState<Channel?>,
    mayPlay: MutableState<Boolean>,
) {
    busy.value = true
    // Clears any earlier error before the attempt.
    error.value = ""
    try {
        client.action("redeem_voucher", JsonObject().apply { addProperty("code", voucher.value) })
        // Cleared only after the action succeeds, so a rejected code stays available for editing.
        voucher.value = ""
        refresh(client, catalogPage, messagesPage, configuration, channels, selectedCatalogId, selected, mayPlay)
    } catch (ex: Exception) {
        // Cancellation is rethrown so the coroutine stops rather than showing it as an error.
        if (ex is CancellationException) {
            throw ex
        }
        error.value = message(ex)
    } finally {
        busy.value = false
    }
}
