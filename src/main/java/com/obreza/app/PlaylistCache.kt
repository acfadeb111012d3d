/*
 * Keeps one downloaded M3U playlist per URL in app-private storage, alongside a parsed catalog
 * snapshot and optional per-series snapshots. storeAndParse is the write path: it stages the
 * download in a pending file, accepts it only if parsing finds channels, then swaps it in and
 * records the URL and time in shared preferences. The read paths go through hasCacheFor and
 * cacheFile, so any call may first move an older single-file cache to the per-URL name. Snapshots
 * are best-effort, and a missing or unreadable one leads to a fresh parse.
 */
package com.obreza.app

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.security.MessageDigest

/** Per-URL cache for downloaded M3U playlists and their parsed catalog snapshots. */
class PlaylistCache(context: Context) {
    private val appContext = context.applicationContext
    private val metadata = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * A blank URL or a zero-length file counts as no cache, so an empty leftover file is not
     * parsed.
     */
    fun hasCacheFor(url: String): Boolean {
        val file = cacheFile(url)
        return url.isNotBlank() && file.exists() && file.length() > 0L
    }

    fun loadCatalog(url: String): Map<VideoType, List<ChannelCategory>>? {
        if (!hasCacheFor(url)) return null
        val source = cacheFile(url)
        CatalogSnapshot.read(snapshotFile(url), source, url)?.let { return it }

        // Without a usable snapshot, parse the saved file and write a snapshot for next time.
        return runCatching {
            source.inputStream().use { M3uParser.parseStream(it, compactSeries = true) }.also { catalog ->
                require(catalog.values.flatten().any { it.channels.isNotEmpty() })
                // A snapshot write failure is swallowed so it cannot hide a parsed catalog; the
                // require above turns a catalog without channels into a null result.
                runCatching { CatalogSnapshot.write(snapshotFile(url), source, url, catalog) }
            }
        }.getOrNull()
    }

    /**
     * Returns false instead of throwing when copying, parsing or renaming fails.
     */
    fun store(url: String, source: InputStream): Boolean =
        runCatching { storeAndParse(url, source) }.isSuccess

    fun open(url: String): InputStream? {
        if (!hasCacheFor(url)) return null
        return runCatching { cacheFile(url).inputStream() }.getOrNull()
    }

    /** Loads one series' episodes from the cached playlist, using a per-series snapshot when available. */
    fun seriesEpisodes(url: String, title: String): List<Channel> {
        if (!hasCacheFor(url)) return emptyList()
        val source = cacheFile(url)
        // Uses the first 16 of the 32 digest bytes, giving a 32-character hex key, so each title
        // gets its own snapshot file beside the playlist.
        val key = MessageDigest.getInstance("SHA-256").digest(title.toByteArray()).take(16)
            .joinToString("") { "%02x".format(it) }
        val snapshot = File("${source.path}.series-$key")
        val catalog = CatalogSnapshot.read(snapshot, source, "$url\n$title") ?: run {
            val loaded = source.inputStream().use { M3uParser.parseStream(it, seriesFilter = title) }
            // Only a result with episodes is snapshotted, so a title with no match is parsed again
            // on the next call.
            if (loaded.values.flatten().any { it.channels.isNotEmpty() }) {
                runCatching { CatalogSnapshot.write(snapshot, source, "$url\n$title", loaded) }
            }
            loaded
        }
        return catalog[VideoType.SERIES].orEmpty().flatMap { it.channels }
    }

    fun saveHasPlaylist(hasPlaylist: Boolean) {
        metadata.edit().putBoolean(KEY_HAS_PLAYLIST, hasPlaylist).apply()
    }

    fun clear() {
        // Matches the legacy file plus every per-URL playlist, catalog and series snapshot; other
        // files in filesDir are left alone.
        appContext.filesDir.listFiles()
            ?.filter {
                it.name == CACHE_FILE_NAME ||
                    it.name.startsWith("playlist-") && (it.name.endsWith(".m3u") || it.name.contains(".m3u.catalog") || it.name.contains(".m3u.series-"))
            }
            ?.forEach { it.delete() }
        // KEY_HAS_PLAYLIST is not removed, so the flag set by saveHasPlaylist survives a clear.
        metadata.edit().remove(KEY_URL).remove(KEY_CACHED_AT).apply()
    }

    private fun cacheFile(url: String): File {
        // The full 32-byte digest becomes 64 hex characters, e.g. playlist-<64 hex>.m3u, so any
        // URL maps to a fixed-length file name.
        val key = MessageDigest.getInstance("SHA-256").digest(url.toByteArray())
            .joinToString("") { "%02x".format(it) }
        val playlist = File(appContext.filesDir, "playlist-$key.m3u")
        val legacy = File(appContext.filesDir, CACHE_FILE_NAME)
        // Move the legacy single-file cache to the per-URL name so it needn't be downloaded again.
        if (!playlist.exists() && metadata.getString(KEY_URL, null) == url && legacy.exists()) {
            legacy.renameTo(playlist)
        }
        return playlist
    }

    private fun snapshotFile(url: String): File = File("${cacheFile(url).path}.catalog")

    /**
     * Writes the source to a temporary file, parses it, and replaces the cached playlist only
     * when the parsed catalog contains channels.
     */
    internal fun storeAndParse(
        url: String,
        source: InputStream,
        onStage: (LibraryLoadProgress) -> Unit = {},
    ): Map<VideoType, List<ChannelCategory>> {
        val target = cacheFile(url)
        // The download goes to a .pending sibling first, so a partial or rejected playlist does
        // not replace the working cache.
        val temporary = File("${target.path}.pending")
        try {
            temporary.outputStream().use { source.copyTo(it) }
            onStage(LibraryLoadProgress("Organizing library"))
            val catalog = temporary.inputStream().use { M3uParser.parseStream(it, compactSeries = true) }
            require(catalog.values.flatten().any { it.channels.isNotEmpty() }) {
                "The provider returned no channels. Check the account status and playlist format."
            }
            // The target changes only through this rename, after parsing succeeded, so any failure
            // above leaves the previous playlist in place.
            check(temporary.renameTo(target)) { "Unable to save playlist on this device. Check free storage." }
            val channelCount = catalog.values.sumOf { categories -> categories.sumOf { it.channels.size } }
            onStage(LibraryLoadProgress("Saving library", items = channelCount))
            metadata.edit()
                .putString(KEY_URL, url)
                .putLong(KEY_CACHED_AT, System.currentTimeMillis())
                .commit()
            runCatching { CatalogSnapshot.write(snapshotFile(url), target, url, catalog) }
            return catalog
        } finally {
            // After a successful rename the pending file is already gone; on failure this removes
            // the partial download.
            temporary.delete()
        }
    }

    private companion object {
        const val PREFS_NAME = "kalki_playlist_cache"
        const val KEY_URL = "cached_playlist_url"
        const val KEY_CACHED_AT = "cached_at"
        const val CACHE_FILE_NAME = "playlist-cache.m3u"
        const val KEY_HAS_PLAYLIST = "has_playlist"
    }
}
