/*
 * Wraps a settings reply: a success flag plus nullable SettingsData.
 */
package com.obreza.app

data class SettingsResponse(
    val success: Boolean,
    val data: SettingsData?
)
