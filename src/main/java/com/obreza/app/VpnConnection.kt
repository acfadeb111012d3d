/*
 * Holds one VPN connection's identifiers, protocol, revision, lease length in seconds, and
 * optional config and credentials.
 */
package com.obreza.app

data class VpnConnection(
    val connectionId: String,
    val profileId: String,
    val protocol: String,
    val revision: String,
    val leaseSeconds: Int,
    val config: String?,
    val username: String?,
    val password: String?,
    val privateKeyPassword: String?,
)
