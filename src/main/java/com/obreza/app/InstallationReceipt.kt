/*
 * Records an installation id together with its application id and key fingerprint.
 */
package com.obreza.app

data class InstallationReceipt(
    val installationId: String,
    val applicationId: String,
    val keyFingerprint: String,
)
