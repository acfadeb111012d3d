/*
 * Copies contact strings from a settings payload into Compose state holders, one field at a time.
 */
package com.obreza.app

import androidx.compose.runtime.MutableState

internal class ApplyContactSettings(
    private val data: SettingsData,
    private val telegramContactState: MutableState<String>,
    private val supportContactState: MutableState<String>,
    private val whatsappContactState: MutableState<String>
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        // Null, empty or whitespace-only values are skipped, so a partial payload updates only the
        // contacts it carries.
        if (!data.telegramContact.isNullOrBlank()) {
            telegramContactState.value = data.telegramContact
        }
        if (!data.supportContact.isNullOrBlank()) {
            supportContactState.value = data.supportContact
        }
        if (!data.whatsappContact.isNullOrBlank()) {
            whatsappContactState.value = data.whatsappContact
        }
    }
}
