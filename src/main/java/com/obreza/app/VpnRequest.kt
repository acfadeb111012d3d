/*
 * Carries device identity, an action and profile; connection fields default empty.
 */
package com.obreza.app

data class VpnRequest(
    val macAddress: String,
    val deviceKey: String,
    val action: String,
    val profileId: String,
    val connectionId: String? = null,
    val connected: Boolean = false,
)
