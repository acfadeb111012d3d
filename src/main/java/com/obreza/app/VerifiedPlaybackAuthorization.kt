/*
 * Groups three Long timestamps and a license identifier as one immutable value.
 */
package com.obreza.app

data class VerifiedPlaybackAuthorization(
    val issuedAtMillis: Long,
    val expiresAtMillis: Long,
    val offlineUntilMillis: Long,
    val licenseId: String
)
