/*
 * Defaults to inactive and disconnected, with no profile and "Disconnected" shown.
 */
package com.obreza.app

data class VpnUiState(
    val active: Boolean = false,
    val connected: Boolean = false,
    val profileId: String = "",
    val message: String = "Disconnected",
)
