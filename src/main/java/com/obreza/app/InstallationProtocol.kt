/*
 * Builds the exact newline-joined text of an installation proof. A key's encoded bytes become a
 * lowercase hex SHA-256 fingerprint, and a base URL is reduced to an https origin.
 * installationProofMessage then rejects any field not in canonical form, including an issuer that
 * this reduction would change. It prefixes the fields with a version tag.
 */
package com.obreza.app

import java.net.URI
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID

/**
 * Each byte is masked to 0..255 before formatting, so a negative byte such as -1 gives "ff" rather
 * than a sign.
 */
fun installationFingerprint(encodedKey: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(encodedKey).joinToString("") {
        "%02x".format(Locale.US, it.toInt() and 0xff)
    }

fun installationIssuer(baseUrl: String): String {
    val uri = URI(baseUrl)
    require(
        uri.scheme == "https" &&
            uri.host != null &&
            uri.userInfo == null &&
            uri.query == null &&
            uri.fragment == null &&
            (uri.path ?: "") in setOf("", "/"),
    )
    val host = requireNotNull(uri.host).lowercase(Locale.US)
    val port = if (uri.port == -1 || uri.port == 443) "" else ":${uri.port}"
    return "https://$host$port"
}

fun installationProofMessage(
    issuer: String,
    purpose: String,
    challengeId: String,
    nonce: String,
    applicationId: String,
    keyFingerprint: String,
    installationId: String = "",
): String {
    require(installationIssuer(issuer) == issuer)
    require(purpose in setOf("enroll", "config"))
    // Parsing and printing back rejects uppercase or oddly formatted ids, because toString gives
    // lowercase hyphenated text.
    require(UUID.fromString(challengeId).toString() == challengeId)
    require(nonce.matches(Regex("[a-f0-9]{64}")))
    require(applicationId.matches(Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+")))
    require(keyFingerprint.matches(Regex("[a-f0-9]{64}")))
    // "config" needs a canonical UUID installationId, while "enroll" needs it empty.
    require(
        if (purpose == "config") UUID.fromString(installationId).toString() == installationId
        else installationId.isEmpty(),
    )
    // installationId comes last, so an enroll message ends with a trailing newline.
    return listOf(
        "obreza-installation-v1",
        issuer,
        purpose,
        challengeId,
        nonce,
        applicationId,
        keyFingerprint,
        installationId,
    ).joinToString("\n")
}
