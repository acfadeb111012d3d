/*
 * Checks a playback token made of a payload and a signature separated by a dot against an EC
 * public key. It returns the token's times in milliseconds only when every identity claim and time
 * bound matches.
 */
package com.obreza.app

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

fun verifyPlaybackAuthorization(
    token: String,
    publicKey: ByteArray,
    issuer: String,
    applicationId: String,
    installationId: String,
    keyFingerprint: String,
    brandId: String,
    deviceId: String,
    nowMillis: Long,
    decode: (String) -> ByteArray
): VerifiedPlaybackAuthorization {
    require(token.length <= 5_000 && publicKey.isNotEmpty()) { "Playback authorization unavailable" }
    // The signature covers the encoded text of the first part, not its decoded bytes; any decode
    // or verify exception counts as invalid.
    val parts = token.split('.')
    require(parts.size == 2)
    val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(publicKey))
    val signatureValid = runCatching {
        Signature.getInstance("SHA256withECDSA").run {
            initVerify(key)
            update(parts[0].toByteArray())
            verify(decode(parts[1]))
        }
    }.getOrDefault(false)
    require(signatureValid) { "Invalid playback authorization signature" }
    // A missing claim makes its asString call throw, so absent fields reject the token too.
    val claim = Gson().fromJson(decode(parts[0]).toString(Charsets.UTF_8), JsonObject::class.java)
    require(claim["purpose"].asString == "obreza-playback-v1" && claim["keyId"].asString == "v1" &&
        claim["issuer"].asString == installationIssuer(issuer)
    )
    require(claim["applicationId"].asString == applicationId &&
        claim["installationId"].asString == installationId &&
        claim["keyFingerprint"].asString == keyFingerprint
    )
    require(claim["brandId"].asString == brandId &&
        claim["deviceId"].asString == deviceId
    )
    // Claims hold seconds. With issuedAt at 1,000 s, expiresAt may be at most 1,300 s and
    // offlineUntil at most 1,300 s plus 24 hours. issuedAt may lead the device clock by two
    // minutes, and now must be before offlineUntil, not before expiresAt.
    val issuedAt = claim["issuedAt"].asLong * 1000
    val onlineExpiry = claim["expiresAt"].asLong * 1000
    val offlineUntil = claim["offlineUntil"].asLong * 1000
    require(issuedAt > 0 && issuedAt <= nowMillis + 120_000 &&
        onlineExpiry > issuedAt && onlineExpiry <= issuedAt + 300_000 &&
        offlineUntil >= onlineExpiry && offlineUntil <= onlineExpiry + 86_400_000 &&
        nowMillis < offlineUntil
    ) { "Playback authorization expired or device clock is incorrect" }
    return VerifiedPlaybackAuthorization(issuedAt, onlineExpiry, offlineUntil, claim["licenseId"].asString)
}
