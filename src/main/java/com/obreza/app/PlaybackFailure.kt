/*
 * Classifies a playback error by walking its cause chain for TLS certificate failures or a Media3
 * HTTP response code. It then uses those checks to decide whether a VLC fallback is allowed and
 * which user-facing message to show. A certificate failure outranks any HTTP status in the
 * message.
 */
package com.obreza.app

import androidx.media3.datasource.HttpDataSource
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException

/**
 * Only the first 12 throwables of the chain are examined, so deeper causes are ignored.
 */
fun providerCertificateFailure(error: Throwable): Boolean = generateSequence(error) { it.cause }.take(12).any { it is SSLPeerUnverifiedException || it is SSLHandshakeException }

fun providerHttpStatus(error: Throwable): Int? = generateSequence(error) { it.cause }.take(12).filterIsInstance<HttpDataSource.InvalidResponseCodeException>().firstOrNull()?.responseCode

/**
 * Fallback is allowed only when neither check matches; for example, a 404 anywhere in the first 12
 * causes blocks it.
 */
fun canFallbackToVlc(error: Throwable): Boolean = !providerCertificateFailure(error) && providerHttpStatus(error) == null

fun playbackFailureMessage(error: Throwable): String {
    if (providerCertificateFailure(error)) return "The stream provider's HTTPS certificate is invalid. Contact your provider to fix the playback link."
    // The status comes from the first matching exception in the chain; a null status gives the
    // generic connection message.
    return when (val status = providerHttpStatus(error)) {
        401, 403 -> "The provider refused this stream (HTTP $status). Check your subscription, connection limit or archive access."
        404, 410 -> "This stream or catch-up recording is unavailable on the provider (HTTP $status). Try another programme."
        416 -> "The provider rejected the playback position (HTTP 416). Reopen the programme from its beginning."
        429 -> "The provider is limiting connections (HTTP 429). Wait a moment and retry."
        in 500..599 -> "The provider's stream server is temporarily unavailable (HTTP $status). Please retry."
        else -> status?.let { "The provider returned HTTP $it. Please retry or try another programme." } ?: "Unable to play this channel. Check your connection and retry."
    }
}
