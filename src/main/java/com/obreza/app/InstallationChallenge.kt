/*
 * Holds one installation challenge: its identifiers, nonce, issuer, purpose, key fingerprint and
 * message text.
 */
package com.obreza.app

data class InstallationChallenge(
    val challengeId: String,
    val nonce: String,
    val issuer: String,
    val purpose: String,
    val applicationId: String,
    val keyFingerprint: String,
    val installationId: String,
    val message: String,
)
