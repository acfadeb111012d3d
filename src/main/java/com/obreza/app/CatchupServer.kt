/*
 * Turns a user-entered catchup server address into a normalized base URL, or null when it cannot
 * be used.
 */
package com.obreza.app

// Reduces a plain http(s) base URL to scheme://host[:port]; anything else yields null.
fun validatedCatchupBaseUrl(value: String?): String? {
    val trimmed = value?.trim()?.takeIf { it.isNotEmpty() && it.length <= 2048 } ?: return null
    // Any failed require or URI parse error lands in the catch below, so callers only ever see a
    // string or null.
    return try {
        val uri = java.net.URI(trimmed)
        require(uri.scheme in listOf("http", "https") && uri.host != null && uri.userInfo == null)
        require(uri.rawQuery == null && uri.rawFragment == null && (uri.path ?: "") in listOf("", "/"))
        if (uri.port != -1) require(uri.port in 1..65535)
        java.net.URI(uri.scheme, null, uri.host, uri.port, null, null, null).toASCIIString()
    } catch (_: Throwable) { null }
}
