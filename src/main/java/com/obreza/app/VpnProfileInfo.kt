/*
 * Describes one VPN profile; location is optional and defaults to null.
 */
package com.obreza.app

data class VpnProfileInfo(
    val id: String,
    val name: String,
    val protocol: String,
    val revision: String,
    val location: String? = null,
)
