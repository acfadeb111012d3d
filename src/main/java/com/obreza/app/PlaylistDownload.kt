/*
 * Fetches a playlist over OkHttp and hands the response stream straight to
 * PlaylistCache.storeAndParse, so downloading, caching and parsing happen in one pass. Before that
 * it turns HTTP errors and HTML or JSON bodies into IOExceptions with user-facing messages. A
 * wrapper stream reports byte progress while the cache copies the body, and storeAndParse then
 * adds its own stages through the same callback.
 */
package com.obreza.app

import android.os.SystemClock
import java.io.FilterInputStream
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/** Downloads playlists into the cache while reporting progress. */
object PlaylistDownload {
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .followSslRedirects(false)
        .readTimeout(90, TimeUnit.SECONDS)
        .callTimeout(5, TimeUnit.MINUTES)
        .build()

    fun load(
        url: String,
        cache: PlaylistCache,
        onProgress: (LibraryLoadProgress) -> Unit = {},
    ): Map<VideoType, List<ChannelCategory>> = try {
        val request = Request.Builder()
            .url(ProviderSession.playback(url, rawPlaylist = true))
            .header("User-Agent", "Obreza/1.7.3")
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException(
                    when (response.code) {
                    401, 403 ->
                        "The provider denied this playlist (HTTP ${response.code}). " +
                            "Check account access or the provider's network restrictions."
                    404 -> "The provider could not find this playlist (HTTP 404)."
                    429 -> "The provider is receiving too many requests. Please wait before reloading."
                    else -> "The playlist provider returned HTTP ${response.code}. Please try again later."
                    },
                )
            }
            val body = response.body ?: throw IOException("The provider returned an empty response.")
            // peek reads the first line without consuming it, so the full body still reaches the
            // cache. A leading byte-order mark, spaces or tabs are skipped, and an empty body
            // gives null, which does not count as a web response.
            val looksLikeWebResponse = body.source().peek().readUtf8Line()
                ?.trimStart('\uFEFF', ' ', '\t')
                ?.let { it.startsWith('<') || it.startsWith('{') || it.startsWith('[') } == true
            if (looksLikeWebResponse) {
                throw IOException("The provider returned a web page or account response instead of an M3U playlist.")
            }
            // contentLength is -1 when the server sends no length, and that value is passed on as
            // the total.
            val totalBytes = body.contentLength()
            var downloadedBytes = 0L
            var lastDownloadReport = 0L
            onProgress(LibraryLoadProgress("Downloading playlist", total = totalBytes))
            cache.storeAndParse(
                url,
                object : FilterInputStream(body.byteStream()) {
                    // copyTo's array reads reach this override through FilterInputStream, so every
                    // chunk the cache copies is counted here.
                    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
                        val count = super.read(buffer, offset, length)
                        if (count > 0) downloadedBytes += count
                        val now = SystemClock.elapsedRealtime()
                        // Limits reports to one per 150 ms, plus one at the end of the stream. The
                        // first read reports at once because lastDownloadReport starts at 0.
                        if (now - lastDownloadReport >= 150 || count < 0) {
                            lastDownloadReport = now
                            onProgress(
                                LibraryLoadProgress(
                                    "Downloading playlist",
                                    bytes = downloadedBytes,
                                    total = totalBytes,
                                ),
                            )
                        }
                        return count
                    }
                },
                onProgress,
            )
        }
    } catch (error: SocketTimeoutException) {
        // Only socket timeouts are rewrapped; other IOExceptions and parse failures from
        // storeAndParse pass through unchanged.
        throw IOException(
            "The playlist provider timed out. Check the connection and try again.",
            error,
        )
    }
}
