/*
 * Holds one Xtream login and builds its server URLs, each starting from the normalized DNS with
 * the username and password URL-encoded as query parameters. Invalid DNS makes every builder throw
 * IllegalArgumentException.
 */
package com.obreza.app

import java.net.URI
import java.net.URLEncoder
import java.util.Locale

data class XtreamAccount(
    val name: String,
    val dns: String,
    val username: String,
    val password: String
) {
    /**
     * Recomputed on every access rather than stored.
     */
    val normalizedDns: String get() = normalizeXtreamDns(dns)

    fun m3uPlusUrl(output: String = "ts"): String {
        return "$normalizedDns/get.php?username=${username.urlEncode()}&password=${password.urlEncode()}&type=m3u_plus&output=$output"
    }

    fun playerApiUrl(action: String? = null, streamId: String? = null): String {
        return buildString {
            append("$normalizedDns/player_api.php?username=${username.urlEncode()}&password=${password.urlEncode()}")
            // Optional parameters are appended only when given; with neither, this is the bare URL
            // that authentication requests.
            if (action != null) append("&action=${action.urlEncode()}")
            if (streamId != null) append("&stream_id=${streamId.urlEncode()}")
        }
    }

    fun xmlTvUrl(): String {
        return "$normalizedDns/xmltv.php?username=${username.urlEncode()}&password=${password.urlEncode()}"
    }

    fun toCredentials(): XtreamCredentials {
        return XtreamCredentials(normalizedDns, username, password)
    }
}

fun normalizeXtreamDns(rawDns: String): String {
    val cleaned = rawDns.trim().trimEnd('/')
    if (cleaned.isBlank()) throw IllegalArgumentException("DNS / server URL is required")
    val withScheme = if (cleaned.startsWith("http://", true) || cleaned.startsWith("https://", true)) cleaned else "http://$cleaned"
    val uri = URI(withScheme)
    if (uri.host == null) throw IllegalArgumentException("Enter a valid DNS such as http://server.com:8080")
    if (!uri.scheme.equals("http", true) && !uri.scheme.equals("https", true)) {
        throw IllegalArgumentException("Only HTTP/HTTPS DNS is supported")
    }
    val scheme = uri.scheme.lowercase(Locale.ROOT)
    // URI reports -1 when no port is given, so no suffix is added.
    val port = if (uri.port > 0) ":${uri.port}" else ""
    return "$scheme://${uri.host}$port"
}

/**
 * Form encoding, so a space in a password becomes '+'.
 */
internal fun String.urlEncode(): String = URLEncoder.encode(this, "UTF-8")
