/*
 * Fetches descriptive metadata for movies and series from an IPTV provider's player API and copies
 * it onto channels. An account is taken from the stream URL path, or else from the playlist's
 * credentials. `loadProviderTitleMetadata` looks in a keyed cache first. On a miss it uses the
 * numeric id, or finds the title by normalized name in a cached provider catalog, then requests
 * the info endpoint. `parseMetadata` turns provider JSON into `ProviderVodMetadata`, and
 * `withFallback` fills its gaps from the catalog entry. One mutex guards both caches, and
 * `applyProviderTitleMetadata` only fills channel fields that are still empty.
 */
package com.obreza.app

import java.net.HttpURLConnection
import java.net.URI
import java.net.URLDecoder
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Normalizes a title for cache keys and catalog matching: surrounding whitespace is trimmed and
 * case is folded with the root locale, so the result does not depend on the device language.
 */
fun metadataTitleKey(value: String): String =
    value.trim().lowercase(Locale.ROOT).replace(Regex(""), " ")

/**
 * Builds an account from a stream URL whose scheme is http or https, whose host is present and
 * whose path splits into exactly four segments starting with movie or series in any case. Segments
 * 1 and 2 are URL-decoded into the username and password positions. Any other URL, or any parse
 * exception caught by runCatching, gives null.
 */
private fun streamAccount(streamUrl: String): XtreamAccount? =
    runCatching {
        val uri = URI(streamUrl)
        val parts = uri.rawPath.trim(*charArrayOf()).split(*charArrayOf())
        if (uri.scheme !in listOf("http", "https") || uri.host == null || parts.size != 4 || parts[0].lowercase() !in listOf("movie", "series")) return null
        XtreamAccount("Metadata", "${uri.scheme}://${uri.rawAuthority}", URLDecoder.decode(parts[1], "UTF-8"), URLDecoder.decode(parts[2], "UTF-8"))
    }.getOrNull()

/**
 * Takes the last path segment up to its first dot and keeps it only if it is all digits. For
 * example, `.../movie/u/p/1234.mkv` gives "1234", while `abc.mp4` or a trailing slash gives null.
 */
fun providerMediaId(streamUrl: String) = runCatching {
    val path = URI(streamUrl).path
    val tail = path.substringAfterLast('/').substringBefore('.')
    tail.takeIf { it.isNotEmpty() && it.all(Char::isDigit) }
}.getOrNull()

/**
 * Returns null when the URL carries no account, is not a movie path, or has no numeric id.
 */
fun vodInfoUrl(streamUrl: String): String? {
    val account = streamAccount(streamUrl) ?: return null
    if (!URI(streamUrl).path.trim(*charArrayOf()).startsWith("movie/", true)) return null
    return account.playerApiUrl("get_vod_info") + "" + (providerMediaId(streamUrl) ?: return null)
}

/**
 * Values from the receiver win; only null or empty fields are taken from `other`. Credits and
 * videos are replaced only when the receiver's are null or hold no entries. Episodes are never
 * merged.
 */
private fun ProviderVodMetadata.withFallback(other: ProviderVodMetadata?) =
    if (other == null) this else copy(
        poster = poster ?: other.poster,
        backdrop = backdrop ?: other.backdrop,
        overview = overview ?: other.overview,
        year = year ?: other.year,
        rating = rating ?: other.rating,
        facts = facts.copy(
            runtime = facts.runtime ?: other.facts.runtime,
            created_by = facts.created_by.ifEmpty { other.facts.created_by },
            genres = facts.genres.ifEmpty { other.facts.genres },
            credits = facts.credits?.takeIf { it.cast.isNotEmpty() || it.crew.isNotEmpty() } ?: other.facts.credits,
            videos = facts.videos?.takeIf { it.results.isNotEmpty() } ?: other.facts.videos
        )
    )

/**
 * Tries the keys in order and returns the first value that `metadataText` accepts; `optString`
 * yields an empty string for a missing key.
 */
private fun JSONObject.metadataValue(vararg keys: String) = keys.firstNotNullOfOrNull { metadataText(optString(it)) }

/**
 * Maps one provider info object to metadata. The positional arguments below are poster, backdrop,
 * overview, year, rating and facts, in the order that `withFallback` copies them.
 */
private fun parseMetadata(info: JSONObject): ProviderVodMetadata {
    val youtube = info.metadataValue("youtube_trailer")?.let {
        Regex("").find(it)?.groupValues?.get(1) ?: it.takeIf { value ->
            Regex("").matches(value)
        }
    }
    // A positive `duration_secs` wins and is cut down to whole minutes, so 5400 gives 90 and 5399
    // gives 89. Otherwise `episode_run_time` is used, and non-numeric text gives null.
    val seconds = info.optInt("duration_secs", 0)
    val runtime = when {
        seconds > 0 -> seconds / 60
        else -> info.metadataValue("episode_run_time")?.toIntOrNull()
    }
    // Each comma-separated director becomes a crew entry. The same list also fills `created_by`
    // and the crew inside credits.
    val director = info.metadataValue("director")?.split(',')?.map { TmdbCrewMember(it.trim(), "Director") }.orEmpty()
    val cast = info.metadataValue("cast", "actors")?.split(',')?.mapIndexed { i, name -> TmdbCastMember(i, name.trim(), null, null) }.orEmpty()
    // An array-valued `backdrop_path` gives its first element. A string value is kept only if it
    // starts with "http".
    val image = info.optJSONArray("backdrop_path")?.optString(0)?.let(::metadataText)
        ?: info.metadataValue("backdrop", "backdrop_path")?.takeIf { it.startsWith("http") }
    return ProviderVodMetadata(
        info.metadataValue("movie_image", "cover_big", "cover", "stream_icon"),
        image,
        info.metadataValue("plot", "description", "overview"),
        info.metadataValue("releasedate", "release_date", "releaseDate", "year")?.take(4),
        info.metadataValue("rating")?.toDoubleOrNull(),
        TmdbTitleDetails(
            runtime,
            info.metadataValue("genre")?.split(',', '/')?.map { TmdbGenre(it.trim()) }.orEmpty(),
            director.map { TmdbCreator(it.name) },
            TmdbCreditsResponse(cast, director),
            TmdbVideos(youtube?.let { listOf(TmdbVideo(it, "YouTube", "Trailer")) }.orEmpty())
        )
    )
}

/**
 * Performs a GET with a 6 s connect and 8 s read timeout and returns the body as text. The
 * connection is disconnected whether or not the read succeeds.
 */
private fun requestMetadata(endpoint: String): String {
    val connection = URI(endpoint).toURL().openConnection() as HttpURLConnection
    try {
        connection.connectTimeout = 6000; connection.readTimeout = 8000
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("User-Agent", "Obreza/1.7.1")
        return connection.inputStream.bufferedReader().use { input ->
            buildString {
                val buffer = CharArray(8192)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    // The size is checked before appending, so the text never grows past
                    // 25,165,824 characters; a larger body ends in an exception instead.
                    if (length + count > 24 * 1024 * 1024) throw IllegalArgumentException("Metadata response too large")
                    append(buffer, 0, count)
                }
            }
        }
    } finally { connection.disconnect() }
}

/**
 * Results with data stay fresh for 15 minutes. Null results count as failures and are retried
 * after one minute.
 */
private const val POSITIVE_TTL = 15 * 60 * 1000L
private const val FAILURE_TTL = 60 * 1000L

/**
 * This mutex guards both maps. Both are insertion-ordered, so removing the first key evicts the
 * oldest inserted entry.
 */
private val metadataLock = Mutex()
private val titleCache = LinkedHashMap<String, CachedMetadata>()
private val catalogs = LinkedHashMap<String, CachedCatalog>()

suspend fun loadProviderTitleMetadata(channel: Channel, series: Boolean, playlistUrl: String = ""): ProviderVodMetadata? = withContext(Dispatchers.IO) {
    val account = streamAccount(channel.streamUrl) ?: run {
        val credentials = XtreamEpgService.extractCredentials(playlistUrl) ?: return@withContext null
        XtreamAccount("Metadata", credentials.baseUrl, credentials.username, credentials.password)
    }
    // Series are keyed by normalized series title, so all episodes share one entry. Movies are
    // keyed by the full stream URL.
    val key = account.playerApiUrl() + "|" + if (series) "series:" + metadataTitleKey(seriesTitle(channel)) else "movie:${channel.streamUrl}"
    // The whole lookup runs under the lock, network requests included, so concurrent loads run one
    // at a time.
    metadataLock.withLock {
        val now = System.currentTimeMillis()
        // A cached null is reused for 60 s. For example, an entry saved at t is returned at t+30 s
        // and refetched at t+61 s.
        titleCache[key]?.takeIf { now - it.at < if (it.data == null) FAILURE_TTL else POSITIVE_TTL }?.let { return@withContext it.data }
        val directId = if (series) channel.providerSeriesId?.takeIf { it.isNotEmpty() && it.all(Char::isDigit) } else providerMediaId(channel.streamUrl)
        var match: CatalogEntry? = null
        // Without a numeric id, look the title up in the provider catalog by its normalized name.
        val providerId = directId ?: run {
            val catalogUrl = account.playerApiUrl(if (series) "get_series" else "get_vod_streams")
            // Catalog lists stay fresh for ten minutes, and at most three catalogs are kept.
            val catalog = catalogs[catalogUrl]?.takeIf { now - it.at < 10 * 60 * 1000L }?.items
                ?: JSONArray(requestMetadata(catalogUrl)).let { array ->
                    List(array.length()) { i ->
                        val entry = array.getJSONObject(i)
                        CatalogEntry(entry.optString(if (series) "series_id" else "stream_id"), entry.optString("name"), parseMetadata(entry))
                    }.also {
                        catalogs[catalogUrl] = CachedCatalog(now, it)
                        while (catalogs.size > 3) catalogs.remove(catalogs.keys.first())
                    }
                }
            // The first entry whose normalized name equals the channel's normalized name wins.
            // Series compare the series title.
            match = catalog.firstOrNull { metadataTitleKey(it.name) == metadataTitleKey(if (series) seriesTitle(channel) else channel.name) }
            match?.id?.takeIf { it.isNotEmpty() && it.all(Char::isDigit) }
        }
        // Without a numeric id, the catalog entry's metadata is used, or null if nothing matched.
        val result = if (providerId == null) match?.metadata else {
            val endpoint = account.playerApiUrl(if (series) "get_series_info" else "get_vod_info") + if (series) "&series_id=$providerId" else "&vod_id=$providerId"
            // A failed request or parse is rethrown only when no catalog match exists. It then
            // leaves the lock and nothing is cached. With a match, an empty object lets the
            // catalog metadata through.
            val response = try { JSONObject(requestMetadata(endpoint)) } catch (error: Exception) {
                if (match == null) throw error
                JSONObject()
            }
            val info = response.optJSONObject("info") ?: response.optJSONObject("movie_data")
            val base = info?.let(::parseMetadata)?.withFallback(match?.metadata) ?: match?.metadata
            if (series && base != null) {
                // Episode metadata is keyed by a string read from each episode item, and blank
                // keys are skipped.
                val episodes = buildMap {
                    response.optJSONObject("episodes")?.let { root ->
                        val keys = root.keys()
                        while (keys.hasNext()) root.optJSONArray(keys.next())?.let { array -> for (i in 0 until array.length()) array.optJSONObject(i)?.let { item -> item.optJSONObject("info")?.let { episodeInfo -> item.optString("").takeIf(String::isNotBlank)?.let { id -> put(id, parseMetadata(episodeInfo)) } } } }
                    }
                }
                base.copy(episodes = episodes)
            } else base
        }
        // Null is cached too, so a title with no match is not looked up again for one minute.
        titleCache[key] = CachedMetadata(now, result)
        while (titleCache.size > 64) titleCache.remove(titleCache.keys.first())
        result
    }
}

/**
 * Only fills channel fields that are still empty, except the series overview, which is always
 * overwritten. Per-episode overview, poster and rating are used when the stream's numeric id is in
 * the episode map. Backdrop, year, genres, director and cast always come from the title level.
 */
fun applyProviderTitleMetadata(channel: Channel, metadata: ProviderVodMetadata, series: Boolean = false) {
    if (series) channel.providerSeriesOverview = metadata.overview
    val episode = metadata.episodes[providerMediaId(channel.streamUrl)] ?: metadata
    if (metadataText(channel.tmdbOverview) == null) channel.tmdbOverview = episode.overview ?: metadata.overview
    if (metadataText(channel.tmdbPosterPath) == null) channel.tmdbPosterPath = episode.poster ?: metadata.poster
    if (metadataText(channel.tmdbBackdropPath) == null) channel.tmdbBackdropPath = metadata.backdrop
    if (metadataText(channel.releaseYear) == null) channel.releaseYear = metadata.year
    if (channel.tmdbRating == null) channel.tmdbRating = episode.rating ?: metadata.rating
    // An empty genre list joins to an empty string, so the field stays blank and a later call can
    // fill it.
    if (channel.providerGenres.isNullOrBlank()) channel.providerGenres = metadata.facts.genres.joinToString(", ") { it.name }
    if (channel.providerDirector.isNullOrBlank()) channel.providerDirector = metadata.facts.credits?.crew?.joinToString(", ") { it.name }
    if (channel.providerCast.isNullOrBlank()) channel.providerCast = metadata.facts.credits?.cast?.joinToString(", ") { it.name }
}

/**
 * Wraps a bare stream URL in a movie channel with no playlist URL, so it returns null unless the
 * URL itself carries the account.
 */
suspend fun loadProviderVodMetadata(streamUrl: String) =
    loadProviderTitleMetadata(Channel("", null, streamUrl, null, 0, null, VideoType.MOVIE), false)
