package com.obreza.app

import java.net.URI
import java.net.URLEncoder
import java.util.Locale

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
    // URI reports -1 when no port is given, so nothing is appended.
    val port = if (uri.port > 0) ":${uri.port}" else ""
    return "$scheme://${uri.host}$port"
}

internal fun String.urlEncode(): String = URLEncoder.encode(this, "UTF-8")
