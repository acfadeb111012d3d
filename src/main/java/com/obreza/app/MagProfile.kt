/*
 * Checks and normalizes a portal login profile and derives an identifier from it. validated()
 * throws IllegalArgumentException with a user-facing message. id() calls validated() first, so it
 * throws too, then hashes the JSON of that copy with password and signature blanked and keeps 16
 * digest bytes as 32 hex characters.
 */
package com.obreza.app

import com.google.gson.Gson
import java.net.URI
import java.security.MessageDigest
import java.util.Locale

data class MagProfile(val portalUrl: String, val macAddress: String, val username: String = "", val password: String = "", val serialNumber: String = "", val deviceId: String = "", val deviceId2: String = "", val signature: String = "") {
    fun validated(): MagProfile {
        val uri = runCatching { URI(portalUrl.trim()) }.getOrElse { throw IllegalArgumentException("Enter a valid HTTP or HTTPS portal URL.") }
        // Credentials, a query or a fragment in the URL are rejected as well.
        require(uri.scheme in listOf("http", "https") && uri.host != null && uri.userInfo == null && uri.query == null && uri.fragment == null) { "Enter a valid HTTP or HTTPS portal URL." }
        // Dashes and colons are removed and letters uppercased, so aa-bb-cc-dd-ee-ff becomes
        // AABBCCDDEEFF, and the returned copy regroups it as AA:BB:CC:DD:EE:FF.
        val mac = macAddress.replace(":", "").replace("-", "").uppercase(Locale.US)
        require(mac.matches(Regex("[0-9A-F]{12}"))) { "Enter the MAC address registered with your portal provider." }
        listOf(portalUrl, username, password, serialNumber, deviceId, deviceId2, signature).forEach {
            require(it.length <= 4096 && !it.contains(Regex("[\\r\\n\\x00]"))) { "Invalid portal configuration." }
        }
        return copy(portalUrl = uri.toString(), macAddress = mac.chunked(2).joinToString(":"))
    }

    // Stable identifier derived from the validated profile without its secrets.
    fun id(): String = MessageDigest.getInstance("SHA-256")
        .digest(Gson().toJson(validated().copy(password = "", signature = "")).toByteArray())
        .take(16)
        .joinToString("") { "%02x".format(it) }
        .let { "mag://$it" }
}
