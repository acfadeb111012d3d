/*
 * Sync request body; the recovery token defaults to the session value read at construction.
 */
package com.obreza.app

data class ProviderSyncRequest(
    val macAddress: String,
    val deviceKey: String,
    val appVersion: String,
    val deviceModel: String,
    val identityRecoveryToken: String? = DeviceIdentitySession.recoveryToken,
)
