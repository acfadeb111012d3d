/*
 * Process-wide provider session state. update copies the sync data into the token, playlist and
 * catch-up fields, and reset clears all of them. asset and playback read that state to rewrite
 * URLs, either adding the token or routing through the stream endpoint, so their results depend on
 * the last update.
 */
package com.obreza.app

import android.net.Uri
import android.util.Base64
import org.json.JSONObject

object ProviderSession {
    /**
     * Only update and reset change it. A blank value turns off both token appending and routing.
     */
    var token = ""
        private set
    var metadataPlaylistUrl = ""
    var catchupBaseUrl: String? = null
        private set
    private var catchupPlaylistUrl = ""
    var routingEnabled = false
        private set

    fun catchupServerFor(playlistUrl: String): String? {
        // Null unless the trimmed argument equals the playlist URL from the last update; a blank
        // argument always gives null.
        return catchupBaseUrl?.takeIf { playlistUrl.isNotBlank() && playlistUrl.trim() == catchupPlaylistUrl }
    }
    fun update(data: ProviderSyncData) {
        // Keep the current token unless it is missing or expires within six hours.
        val expiry = runCatching { JSONObject(String(Base64.decode(token.substringBefore('.'), Base64.URL_SAFE))).optLong("exp") }.getOrDefault(0L)
        // A failed decode counts as expiry 0, which forces replacement; a null incoming token
        // leaves it empty.
        if (token.isBlank() || expiry < System.currentTimeMillis() + 21_600_000L) token = data.token ?: ""
        data.playlistUrl?.takeIf { it.isNotBlank() }?.let { metadataPlaylistUrl = it }
        catchupBaseUrl = validatedCatchupBaseUrl(data.catchupBaseUrl)
        // Unlike metadataPlaylistUrl, this is overwritten on every update and becomes empty when
        // none is sent.
        catchupPlaylistUrl = data.playlistUrl.orEmpty().trim()
        // A null vpn counts as not allowed.
        routingEnabled = data.routingEnabled == true && data.vpn?.allowed != true
    }
    fun reset() { token = ""; metadataPlaylistUrl = ""; catchupBaseUrl = null; catchupPlaylistUrl = ""; routingEnabled = false }
    fun asset(value: String?): String? = value?.takeIf { it.isNotBlank() }?.let {
        // For example, /api/media/a.jpg becomes the API host plus that path; absolute URLs pass
        // through unchanged.
        val url = if (it.startsWith('/')) "https://api.sample-host.example/".trimEnd('/') + it else it
        if (url.startsWith("https://api.sample-host.example/api/media/") && token.isNotBlank()) {
            Uri.parse(url).buildUpon().appendQueryParameter("token", token).build().toString()
        } else url
    }
    /** Playback URL. Media assets get the token appended; other streams go through
     *  the stream endpoint when routing is on, the token is set and the metadata
     *  playlist is not a MAG portal. */
    fun playback(value: String, rawPlaylist: Boolean = false): String {
        if (value.startsWith("https://api.sample-host.example/api/media/") || value.startsWith("/api/media/")) {
            return asset(value) ?: value
        }
        if (!MagSession.isMag(metadataPlaylistUrl) && routingEnabled && token.isNotBlank()) {
            val builder = Uri.parse("https://api.sample-host.example/api/stream").buildUpon()
                .appendQueryParameter("token", token).appendQueryParameter("url", value)
            if (rawPlaylist) builder.appendQueryParameter("raw", "1")
            return builder.build().toString()
        }
        return value
    }
}
