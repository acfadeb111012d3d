/*
 * Derives a MAC address and a numeric device key from a seed by hashing it with SHA-256 under two
 * different prefixes, so the same seed always yields the same identity.
 */
package com.obreza.app

import java.math.BigInteger
import java.security.MessageDigest
import java.util.Locale

data class DeviceIdentity(
    val macAddress: String,
    val deviceKey: String
)

fun identityDigest(value: String): ByteArray =
    MessageDigest.getInstance("SHA-256").digest(value.toByteArray())

fun permanentIdentity(seed: String): DeviceIdentity {
    val macBytes = identityDigest("obreza-device-mac-v1|$seed").take(6).toByteArray()
    // Mark the address as a locally administered unicast address.
    macBytes[0] = ((macBytes[0].toInt() and 0xFC) or 0x02).toByte()
    val mac = macBytes.joinToString(":") { "%02X".format(Locale.US, it.toInt() and 0xFF) }
    /**
     * Taking the value mod 900000000000 and then adding 100000000000 keeps the key within
     * 100000000000..999999999999, so it always has 12 digits.
     */
    val key = BigInteger(1, identityDigest("obreza-device-key-v1|$seed"))
        .mod(BigInteger("900000000000")).add(BigInteger("100000000000")).toString()
    return DeviceIdentity(mac, key)
}
