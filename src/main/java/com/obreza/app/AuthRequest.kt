/*
 * Authorization request; the recovery token defaults to the session's value when constructed.
 */
package com.obreza.app

data class AuthRequest(
    val macAddress: String,
    val deviceKey: String,
    val identityRecoveryToken: String? = DeviceIdentitySession.recoveryToken
)
