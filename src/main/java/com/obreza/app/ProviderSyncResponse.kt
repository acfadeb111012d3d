/*
 * Sync result carrying a success flag, nullable data and a nullable error.
 */
package com.obreza.app

data class ProviderSyncResponse(
    val success: Boolean,
    val data: ProviderSyncData?,
    val error: String?,
)
