/*
 * MagSession keeps one active MAG portal client, its source id and an in-memory map of catalogue
 * entries, and stores the portal profile in shared preferences so that restore can rebuild the
 * session. configure (directly or through restore) must run before catalog, episodes, resolve or
 * guide, because active() and entry() reject calls while no client or source id is set. catalog
 * loads entries from a disk cache or the portal, merges previously fetched episodes, and turns
 * entries into Channels whose stream URLs encode each entry's key. episodes, resolve and guide
 * decode those URLs back into entries. Shared state is replaced under synchronized(MagSession),
 * after checking that the client and source id captured earlier are still current.
 */
package com.obreza.app

import android.content.Context
import android.util.AtomicFile
import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

object MagSession {
    private val gson = Gson()
    internal var appContext: Context? = null
    /**
     * Volatile so that reads outside the lock see a replacement. Callers compare it by identity
     * (===) to detect a reconfiguration during a fetch.
     */
    @Volatile internal var client: MagPortalClient? = null
    internal var sourceId = ""
    /**
     * Keyed by key(). Each update assigns a new map built with +, so a caller holding the old map
     * never sees it change.
     */
    internal var entries = emptyMap<String, MagEntry>()
    /**
     * One Mutex per series URL, so concurrent episodes() calls for the same series wait for the
     * first fetch. Entries are never removed.
     */
    private val episodeLocks = ConcurrentHashMap<String, Mutex>()
    /**
     * Keyed "sourceId|type|parentId". Holds finished episode lists until the session is
     * reconfigured or cleared.
     */
    private val completedEpisodes = ConcurrentHashMap<String, List<MagEntry>>()

    fun isMag(url: String) = url.startsWith("mag://")

    fun configure(context: Context, profile: MagProfile?, allowed: Boolean, assignedId: String) {
        appContext = context.applicationContext
        // A disallowed session, a missing profile or a non-mag id clears both memory and stored
        // preferences.
        if (!allowed || profile == null || !isMag(assignedId)) {
            clear(context)
            return
        }
        synchronized(this) {
            // The client is rebuilt only when the id or the profile (by equals) differs. Otherwise
            // the loaded entries and episode lists survive.
            if (sourceId != assignedId || client?.profile != profile) {
                client = MagPortalClient(profile)
                sourceId = assignedId
                entries = emptyMap()
                completedEpisodes.clear()
            }
        }
        context.getSharedPreferences("mag_source", Context.MODE_PRIVATE).edit()
            .putString("profile", gson.toJson(profile))
            .putString("id", assignedId)
            .apply()
    }

    fun restore(context: Context): Boolean {
        // Returns false without touching the session when the lease does not permit offline use.
        if (!AuthorizationLease(context).permitsOffline()) return false
        val prefs = context.getSharedPreferences("mag_source", Context.MODE_PRIVATE)
        val profile = runCatching {
            gson.fromJson(prefs.getString("profile", null), MagProfile::class.java)
        }.getOrNull() ?: return false
        // A missing id becomes "", which fails isMag. configure then clears the session, and
        // client is null.
        configure(context, profile, true, prefs.getString("id", "").orEmpty())
        return client != null
    }

    fun clear(context: Context? = appContext) {
        synchronized(this) {
            client = null
            sourceId = ""
            entries = emptyMap()
            completedEpisodes.clear()
        }
        // When no context was ever set, only the in-memory state is cleared.
        context?.getSharedPreferences("mag_source", Context.MODE_PRIVATE)?.edit()?.clear()?.apply()
    }

    private fun active(): MagPortalClient {
        // Checks run in order: missing context gives IOException, a failed lease gives
        // IllegalArgumentException, and a null client gives IOException.
        val context = appContext ?: throw IOException(
            "Verify MAG access with your provider first."
        )
        require(AuthorizationLease(context).permitsOffline()) {
            "Subscription verification is required."
        }
        return client ?: throw IOException("Your provider has disabled MAG access or removed the portal.")
    }

    private fun cacheFile(context: Context, id: String) =
        File(context.filesDir, "mag-catalog-${id.substringAfter("://").filter { it.isLetterOrDigit() }.take(64)}.json")

    fun hasCachedCatalog(context: Context, id: String): Boolean =
        cacheFile(context, id).let { it.isFile && it.length() > 2L }

    private fun readEntries(file: File): List<MagEntry> {
        MagCatalogSnapshot.read(file)?.let { return it }
        // No snapshot: stream the JSON array, capped at 200,000 entries.
        JsonReader(file.inputStream().bufferedReader()).use { reader ->
            val adapter = gson.getAdapter(MagEntry::class.java)
            val entries = ArrayList<MagEntry>()
            reader.beginArray()
            while (reader.hasNext()) {
                // The 200,001st entry throws. Callers wrap readEntries in runCatching, so an
                // oversized file is treated as no cache.
                require(entries.size < 200_000)
                entries.add(adapter.read(reader))
            }
            reader.endArray()
            // Writes a snapshot so the next read can skip JSON parsing. A failure here is ignored.
            runCatching { MagCatalogSnapshot.write(file, entries) }
            return entries
        }
    }

    /** Writes atomically so a power loss cannot corrupt or truncate the cache. */
    private fun saveEntries(file: File, entries: Collection<MagEntry>) {
        val atomic = AtomicFile(file)
        val stream = atomic.startWrite()
        try {
            val writer = JsonWriter(stream.bufferedWriter())
            val adapter = gson.getAdapter(MagEntry::class.java)
            writer.beginArray()
            for (entry in entries) {
                adapter.write(writer, entry)
            }
            writer.endArray()
            writer.flush()
            // finishWrite commits the new content. On any error, failWrite discards the partial
            // write and the previous file stays intact.
            atomic.finishWrite(stream)
        } catch (error: Throwable) {
            atomic.failWrite(stream)
            throw error
        }
        runCatching { MagCatalogSnapshot.write(file, entries) }
    }

    /**
     * Example: type "series", id "42", seasonId "7", episode 3 gives "series|42|7|3". A movie with
     * no season and no episode gives "vod|42||".
     */
    private fun key(entry: MagEntry) = listOf(entry.type, entry.id, entry.seasonId.orEmpty(), entry.episode?.toString().orEmpty()).joinToString("|")
    /**
     * URLEncoder turns '|' into %7C and '/' into %2F. entry() can then take everything after the
     * last '/' as the whole key.
     */
    private fun uri(entry: MagEntry) = "$sourceId/${URLEncoder.encode(key(entry), "UTF-8")}"
    private fun entry(url: String): MagEntry {
        // The URL must start with the current sourceId, so links from an earlier portal are
        // rejected.
        if (!url.startsWith("$sourceId/") || sourceId.isEmpty()) {
            throw IllegalArgumentException(
                "This MAG item belongs to a different portal. Open it from the current library."
            )
        }
        val entryKey = URLDecoder.decode(url.substringAfterLast('/'), "UTF-8")
        // A key resolves only after catalog() or episodes() has loaded its entry.
        return entries[entryKey] ?: throw IOException("Reload the MAG catalogue before playing this item.")
    }

    internal fun channel(entry: MagEntry) = Channel(
        entry.name, entry.image, uri(entry), entry.category, entry.archiveDays,
        videoType = when {
            // A series title takes priority over the type, so an episode is SERIES even if its
            // type is "itv".
            entry.seriesTitle != null -> VideoType.SERIES
            entry.type == "itv" -> VideoType.LIVE
            else -> VideoType.MOVIE
        },
        seriesName = entry.seriesTitle,
        seasonNumber = entry.season,
        episodeNumber = entry.episode,
        tmdbPosterPath = entry.image,
        tmdbOverview = entry.overview,
        releaseYear = entry.year,
        providerSeriesId = if (entry.container) entry.id else entry.movieId,
        catalogueOnly = entry.container
    ).apply {
        metadataManaged = true
        providerDirector = entry.director
        providerCast = entry.cast
        providerGenres = entry.genres
    }

    fun catalog(
        context: Context,
        id: String,
        useCache: Boolean,
        onCache: (Boolean) -> Unit = {},
        onPartial: ((List<Channel>) -> Unit)? = null
    ): List<Channel> {
        val activeClient = active()
        require(id == sourceId) { "MAG portal assignment changed. Synchronize with your provider." }
        val file = cacheFile(context, id)
        // An unreadable cache yields null, which leads to a portal fetch.
        val cached = if (useCache && file.exists()) runCatching { readEntries(file) }.getOrNull() else null
        onCache(!cached.isNullOrEmpty())
        val mappedByKey = mutableMapOf<String, Channel>()
        // An empty cache is fetched like a missing one. .also binds to the portal call, so only
        // fetched results are saved. Each batch joins entries as it arrives. mappedByKey lets the
        // final list reuse the Channel objects already sent to onPartial.
        val result = cached?.takeIf { it.isNotEmpty() } ?: activeClient.catalog { batch ->
            synchronized(MagSession) {
                require(client === activeClient && id == sourceId) { "MAG assignment changed." }
                entries = entries + batch.associateBy(::key)
            }
            onPartial?.invoke(batch.map { mappedByKey.getOrPut(key(it)) { channel(it) } })
        }.also { saveEntries(file, it) }
        // Merge previously discovered episodes unless their cache is older than the catalogue.
        val episodeFile = File("${file.path}.episodes")
        // The episode file is used only if it is not older than the catalogue file. A fresh fetch
        // rewrites the catalogue, which drops earlier episodes.
        val knownEpisodes = if (episodeFile.exists() && episodeFile.lastModified() >= file.lastModified()) {
            runCatching { readEntries(episodeFile) }.getOrElse { emptyList() }
        } else emptyList()
        synchronized(this) {
            require(client === activeClient && id == sourceId) { "MAG assignment changed." }
            // The whole map is replaced, so entries added batch by batch are superseded by this
            // complete set.
            entries = (result + knownEpisodes).associateBy(::key)
            completedEpisodes.clear()
            // Grouped under the same key shape that episodes() builds as completedKey, with each
            // episode's movieId as the parent id.
            knownEpisodes.filter { it.movieId != null }.groupBy { "$id|${it.type}|${it.movieId}" }
                .forEach { (key, episodes) -> completedEpisodes[key] = episodes }
        }
        // Only on the cached path: the preview channels are sent first, then partial lists during
        // mapping.
        if (cached != null && onPartial != null) {
            magCatalogPreview(result).forEach { mappedByKey.getOrPut(key(it)) { channel(it) } }
            onPartial.invoke(mappedByKey.values.toList())
        }
        return result.mapIndexed { index, entry ->
            mappedByKey.getOrPut(key(entry)) { channel(entry) }.also {
                // Example: 12,000 cached entries produce partial calls at 5,000 and at 10,000,
                // then the full list is returned.
                if (cached != null && (index + 1) % 5_000 == 0) onPartial?.invoke(mappedByKey.values.toList())
            }
        }
    }

    suspend fun episodes(url: String): List<Channel> {
        val lock = episodeLocks.getOrPut(url) { Mutex() }
        lock.withLock {
            return withContext(Dispatchers.IO) {
                val activeClient = active()
                val activeSourceId = sourceId
                val parent = entry(url)
                val context = requireNotNull(appContext)
                val cache = cacheFile(context, activeSourceId)
                val completedKey = "$activeSourceId|${parent.type}|${parent.id}"
                // An in-memory result skips both the disk and the network.
                completedEpisodes[completedKey]?.let { cachedEpisodes ->
                    return@withContext cachedEpisodes.map(::channel)
                }
                // The name adds 32 hex characters, taken from the first 16 bytes of the SHA-256 of
                // the parent key, to the catalogue path.
                val seriesFile = File(
                    "${cache.path}.series-" +
                        MessageDigest.getInstance("SHA-256")
                            .digest(key(parent).toByteArray())
                            .take(16).joinToString("") { "%02x".format(it) }
                )
                // As with episodes, a series file older than the catalogue is ignored.
                val cachedSeries = if (seriesFile.exists() && seriesFile.lastModified() >= cache.lastModified()) {
                    runCatching { readEntries(seriesFile) }.getOrNull()
                } else null
                val episodes = cachedSeries?.takeIf { it.isNotEmpty() }
                    ?: activeClient.episodes(parent).also { fetched ->
                        require(fetched.isNotEmpty()) {
                            "The provider returned no episodes for this series."
                        }
                        // Checked before saving, so results for a replaced session are neither
                        // written nor merged.
                        require(client === activeClient && activeSourceId == sourceId) {
                            "MAG assignment changed."
                        }
                        saveEntries(seriesFile, fetched)
                    }
                synchronized(MagSession) {
                    require(client === activeClient && activeSourceId == sourceId) {
                        "MAG assignment changed."
                    }
                    entries = entries + episodes.associateBy(::key)
                    completedEpisodes[completedKey] = episodes
                    // Every episode known so far, which catalog() restores after a reload.
                    runCatching { saveEntries(File("${cache.path}.episodes"), completedEpisodes.values.flatten()) }
                }
                episodes.map(::channel)
            }
        }
    }

    fun resolve(url: String): MagLink {
        val activeClient = active()
        // Everything after "?archive=", or "" when absent. A non-blank value turns the entry into
        // a tv_archive request for that program.
        val archive = url.substringAfter("?archive=", "")
        val item = entry(url.substringBefore('?')).let {
            if (archive.isBlank()) it else it.copy(
                type = "tv_archive",
                cmd = "auto /media/${URLDecoder.decode(archive, "UTF-8")}.mpg"
            )
        }
        return activeClient.resolve(item)
    }

    fun guide(channel: Channel): List<EpgProgram> = active().guide(entry(channel.streamUrl))
    fun catchup(channel: Channel, program: EpgProgram): String? =
        program.portalProgramId?.takeIf { it.matches(Regex("[A-Za-z0-9_-]+")) }
            ?.let { "${channel.streamUrl}?archive=${URLEncoder.encode(it, "UTF-8")}" }
}
