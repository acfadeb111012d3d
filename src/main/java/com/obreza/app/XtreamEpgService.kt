/*
 * Turns Xtream-style playlist and stream URLs into credentials and stream ids, fetches guide data
 * as player-API JSON or XMLTV, and builds catch-up replay URLs. Fetching runs on the IO dispatcher
 * through the shared `read` helper, which opens one HTTP connection per call and always
 * disconnects it. Both the JSON and XMLTV parsers yield `EpgProgram` values carrying formatted
 * times, a live flag and an archive flag. Provider details and fetched guides are kept in two
 * shared maps on the object. `buildCatchupStreamUrl` reads `providers` under a lock on that map to
 * pick the timeshift time zone and host.
 */
package com.obreza.app

import android.util.Base64
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.text.ParsePosition
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

object XtreamEpgService {
    /**
     * Pairs a programme list with the time `at` it was stored, for entries kept in `guides`.
     */
    internal data class CachedGuide(val at: Long, val programs: List<EpgProgram>)
    /**
     * Per-provider details: `zone` sets the time zone of timeshift timestamps, and `catchupBase`
     * can replace the account host in timeshift URLs.
     */
    internal data class ProviderInfo(
        val at: Long,
        val archive: Map<String, Int>,
        val epgIds: Map<String, String>,
        val zone: TimeZone,
        val catchupBase: String,
    )
    /**
     * Keyed by the account's `playerApiUrl()`, which is how `buildCatchupStreamUrl` looks entries
     * up. It is a plain map read inside `synchronized(providers)`, so writers need the same lock.
     */
    internal val providers = mutableMapOf<String, ProviderInfo>()
    internal val guides = mutableMapOf<String, CachedGuide>()

    // -- Xtream URL parsing and credential dispatch ----------------------------

    private fun query(value: String?) = (value ?: "")
        .split('&').filter { it.isNotBlank() }.associate {
            // Each segment splits at its first '=', so "x" maps to "". Empty segments from "&&"
            // are dropped, and with `associate` a repeated key keeps its last value.
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to
                URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }

    /**
     * Unwraps proxied URLs: for a path of exactly /api/stream, the decoded `url` parameter is
     * returned. Any other path, a missing parameter or a parse failure returns the input
     * unchanged.
     */
    private fun originalUrl(value: String) = runCatching {
        val uri = URI(value)
        if (uri.path == "/api/stream") query(uri.rawQuery)["url"] ?: value else value
    }.getOrDefault(value)

    fun extractCredentials(playlistUrl: String): XtreamCredentials? = runCatching {
        val uri = URI(originalUrl(playlistUrl))
        // `return null` exits `extractCredentials` itself, because `runCatching` is inline.
        if (uri.scheme !in listOf("http", "https") || uri.host == null) return null
        val params = query(uri.rawQuery)
        val parts = uri.rawPath.trim('/').split('/')
        // Path form /playlist/<user>/<pass>/<x>: four segments, the first "playlist" in any case.
        // It supplies the user and password when the query values are missing or blank.
        val mac = parts.size == 4 && parts[0].equals("playlist", ignoreCase = true)
        val user = params["username"]?.takeIf(String::isNotBlank)
            ?: if (mac) URLDecoder.decode(parts[1], "UTF-8") else return null
        val password = params["password"]?.takeIf(String::isNotBlank)
            ?: if (mac) URLDecoder.decode(parts[2], "UTF-8") else return null
        val server = normalizeXtreamDns("${uri.scheme}://${uri.rawAuthority}")
        XtreamCredentials(server, user, password, true)
    }.getOrNull()

    /**
     * Playlist credentials win. The stream URL is parsed only when the playlist yields none, and
     * it must be /live/user/pass/id (four segments) or /user/pass/<digits>[.ext] (three segments).
     * Example: /live/u/p/123.ts gives user u and password p.
     */
    fun credentialsFor(streamUrl: String, playlistUrl: String): XtreamCredentials? = runCatching {
        extractCredentials(playlistUrl)?.let { return it }
        val normalized = originalUrl(streamUrl)
        val uri = URI(normalized)
        val parts = uri.rawPath.trim('/').split('/')
        if (uri.scheme !in listOf("http", "https") ||
            uri.host == null ||
            (!(parts.size == 4 && parts[0].equals("live", ignoreCase = true)) &&
                !(parts.size == 3 && parts.last().substringBefore('.').let { it.isNotEmpty() && it.all(Char::isDigit) }))) {
            return extractCredentials(playlistUrl)
        }
        val hasLivePrefix = parts.size == 4
        XtreamCredentials(
            baseUrl = normalizeXtreamDns("${uri.scheme}://${uri.rawAuthority}"),
            username = URLDecoder.decode(parts[if (hasLivePrefix) 1 else 0], "UTF-8"),
            password = URLDecoder.decode(parts[if (hasLivePrefix) 2 else 1], "UTF-8"),
        )
    }.getOrElse { extractCredentials(playlistUrl) }

    fun extractStreamId(streamUrl: String): String? = runCatching {
        val uri = URI(originalUrl(streamUrl))
        val query = query(uri.rawQuery)["stream_id"]?.takeIf(String::isNotBlank)
        // The `stream_id` query value wins. Otherwise the last path segment up to its first dot is
        // used, only if it is all digits: 123.m3u8 gives "123", abc.ts gives null.
        query ?: uri.path.substringAfterLast('/').substringBefore('.')
            .takeIf { it.isNotEmpty() && it.all(Char::isDigit) }
    }.getOrNull()

    // -- EPG fetching + caching -----------------------------------------------

    internal fun account(credentials: XtreamCredentials) = XtreamAccount("Guide", credentials.baseUrl, credentials.username, credentials.password)

    /**
     * `coroutineScope` gives `loadProviderInfo` a scope for child jobs and returns only after they
     * all finish.
     */
    internal suspend fun providerInfo(credentials: XtreamCredentials): ProviderInfo = coroutineScope { loadProviderInfo(this, credentials) }

    internal fun providerCatchupBase(server: JSONObject?, fallback: String): String = runCatching {
        val rawUrl = server?.optString("url")?.takeIf(String::isNotBlank) ?: return fallback
        val protocol = server.optString("server_protocol").takeIf { it == "http" || it == "https" }
            ?: URI(fallback).scheme
        val uri = URI(if ("://" in rawUrl) rawUrl else "$protocol://$rawUrl")
        // Rejects user info, a query, or a path other than empty or "/". The thrown exception is
        // caught and yields `fallback`.
        require(uri.host != null && uri.userInfo == null && uri.rawQuery == null && (uri.path ?: "") in listOf("", "/"))
        // Reads `https_port` for https and `port` otherwise, keeping only 1..65535 and else
        // falling back to the URI's own port (-1 when absent).
        val port = server.optString(if (protocol == "https") "https_port" else "port")
            .toIntOrNull()
            ?.takeIf { it in 1..65535 }
            ?: uri.port
        // A port of -1 leaves the port out, so default ports (80 for http, 443 for https) never
        // appear.
        URI(protocol, null, uri.host, port.takeUnless { it == 80 && protocol == "http" || it == 443 && protocol == "https" } ?: -1, null, null, null).toString()
    }.getOrDefault(fallback)

    suspend fun fetchGuide(channel: Channel, playlistUrl: String, refresh: Boolean = false): List<EpgProgram> =
        FetchGuide(channel, playlistUrl, refresh)()

    /**
     * Lists the same two actions as `fetchFullEpg` in the opposite order, with a limit of 20
     * instead of 1000.
     */
    suspend fun fetchEpg(credentials: XtreamCredentials, streamId: String, limit: Int = 20): List<EpgProgram> =
        fetchEndpoints(credentials, streamId, listOf("get_short_epg", "get_simple_data_table"), limit)

    suspend fun fetchFullEpg(credentials: XtreamCredentials, streamId: String): List<EpgProgram> =
        fetchEndpoints(credentials, streamId, listOf("get_simple_data_table", "get_short_epg"), 1000)

    /**
     * Runs on `Dispatchers.IO` because `request` blocks on network reads.
     */
    private suspend fun fetchEndpoints(credentials: XtreamCredentials, id: String, actions: List<String>, limit: Int): List<EpgProgram> =
        withContext(Dispatchers.IO) { FetchEndpoints(actions, credentials, id, limit)() }

            internal fun request(endpoint: String): String = read(endpoint) { connection ->
                connection.inputStream.bufferedReader().use { reader ->
                    StringBuilder().let { output ->
                        val buffer = CharArray(DEFAULT_BUFFER_SIZE)
                        while (true) {
                            val read = reader.read(buffer)
                            if (read < 0) break
                            // Caps the body at 25,165,824 characters (24 × 1024 × 1024). Going
                            // over throws from `require`, and `read` still disconnects in its
                            // `finally`.
                            require(output.length + read <= 24 * 1024 * 1024)
                            output.append(buffer, 0, read)
                        }
                        output.toString()
                    }
                }
            }

    /**
     * Only http and https are accepted. The timeouts are 5 s to connect and 8 s between reads.
     * `block` must finish reading before returning, because the connection is closed right after.
     */
    private fun <T> read(endpoint: String, block: (HttpURLConnection) -> T): T {
        val uri = URI(endpoint); require(uri.scheme in listOf("http", "https"))
        val connection = uri.toURL().openConnection() as HttpURLConnection
        return try {
            connection.connectTimeout = 5_000; connection.readTimeout = 8_000
            connection.setRequestProperty("User-Agent", "Obreza/1.7.3")
            block(connection)
        } finally { connection.disconnect() }
    }

    /**
     * Accepts a bare array or an object holding a listings array, falling back to an empty array.
     * An entry that throws or fails validation is skipped, and the result is sorted by start.
     */
    internal fun parseResponse(body: String, zone: TimeZone = TimeZone.getDefault()): List<EpgProgram> {
        val text = body.trim()
        val programs = if (text.startsWith('[')) JSONArray(text) else JSONObject(text).run {
            optJSONArray("epg_listings") ?: optJSONArray("listings") ?: optJSONArray("") ?: JSONArray()
        }
        val now = System.currentTimeMillis()
        val format = java.text.SimpleDateFormat("", java.util.Locale.getDefault())
        return (0 until programs.length()).mapNotNull { index ->
            runCatching {
                programs.getJSONObject(index).run {
                    val title = decodeEpgText(optString("title", optString("name")))
                    // A numeric `start_timestamp` is preferred over the `start` date string, which
                    // is parsed in `zone`.
                    val start = timestamp(optString("start_timestamp")) ?: parseDate(
                        optString("start"), zone)
                    val end = timestamp(optString("stop_timestamp"))
                        ?: timestamp(optString("end_timestamp"))
                        ?: parseDate(optString("end", optString("stop")), zone)
                    // Drops entries with a blank title, a missing time, or an end not after the
                    // start.
                    if (title.isBlank() || start == null || end == null || end <= start) return@runCatching null
                    // Live means now lies in [start, end). Archive needs an ended programme whose
                    // `has_archive` is not "0" or "false"; a missing field counts as "1".
                    EpgProgram(title, decodeEpgText(optString("description")), format.format(Date(start)),
                        format.format(Date(end)), start, end, now in start until end,
                        end <= now && optString("has_archive", "1") !in listOf("0", "false"))
                }
            }.getOrNull()
        }.sortedBy { it.startTimestampMs }
    }

    /**
     * Values under 1e11 are treated as seconds and scaled to milliseconds, so "12.5" gives 12500.
     * Zero, negatives and non-numbers give null.
     */
    internal fun timestamp(raw: String): Long? = raw.toDoubleOrNull()?.takeIf { it > 0 }
        ?.let { if (it < 100_000_000_000.0) it * 1000 else it }?.toLong()
    /**
     * Tries each pattern with US locale in `zone` and returns the first parse that consumes the
     * whole trimmed input, or null.
     */
    internal fun parseDate(raw: String, zone: TimeZone = TimeZone.getDefault()): Long? = listOf(
        "", "", "",
        "", "", "",
    ).firstNotNullOfOrNull { pattern ->
        val position = ParsePosition(0)
        // Non-lenient parsing rejects out-of-range fields, and the index check rejects trailing
        // text.
        java.text.SimpleDateFormat(pattern, Locale.US).apply { timeZone = zone; isLenient = false }
            .parse(raw.trim(), position)?.takeIf { position.index == raw.trim().length }
    }?.time

    /**
     * Only text matching the pattern is tried as Base64. The decoded UTF-8 is kept only if it is
     * non-blank, has no U+FFFD, and is at least 90% non-control characters (newline and tab count
     * as good). Example: 10 characters with 2 controls gives 8 < 9, so `raw` is returned.
     */
    private fun decodeEpgText(raw: String): String {
        if (raw.isBlank()) return ""
        return runCatching {
            if (!raw.matches(Regex(""))) return raw
            String(Base64.decode(raw, Base64.DEFAULT), Charsets.UTF_8).trim()
                .takeIf { it.isNotBlank() && '\uFFFD' !in it && it.count { character -> !character.isISOControl() || character == '\n' || character == '\t' } >= it.length * 0.9 }
                ?: raw
        }.getOrDefault(raw)
    }

    // -- XMLTV programme fetch -------------------------------------------------

    internal fun readXmlGuide(endpoint: String, id: String) = read(endpoint) { connection ->
        val raw = connection.inputStream
        // Wraps the stream in gzip when the response declares gzip encoding or the endpoint path,
        // without its query, passes the suffix check.
        val stream = if (connection.contentEncoding == "gzip" || endpoint.substringBefore('?').endsWith(""))
            java.util.zip.GZIPInputStream(raw) else raw
        // `use` closes the outer stream, which for `GZIPInputStream` also closes the raw one.
        stream.use {
            val parser = XmlPullParserFactory.newInstance().newPullParser()
            // The second feature is set inside `runCatching`, so a parser that lacks it still
            // proceeds.
            parser.setFeature("", false); runCatching { parser.setFeature("", false) }; parser.setInput(it, null)
            parseXmlGuide(parser, id)
        }
    }

    /**
     * Streams through the document, tracking whether the current programme's `channel` equals
     * `id`. Title and description are read only for matches, and an entry is emitted at the
     * matching `</programme>`.
     */
    internal fun parseXmlGuide(parser: XmlPullParser, id: String): List<EpgProgram> {
        if (id.isBlank()) return emptyList()
        val programs = mutableListOf<EpgProgram>(); val now = System.currentTimeMillis()
        val format = java.text.SimpleDateFormat("", java.util.Locale.getDefault())
        var matches = false; var start: Long? = null; var end: Long? = null
        var title = ""; var description = ""; var events = 0
        while (parser.eventType != XmlPullParser.END_DOCUMENT) {
            // Caps work at 4,000,000 events, failing with an exception.
            if (++events > 4_000_000) throw IllegalArgumentException("Programme guide too large")
            if (parser.eventType == XmlPullParser.START_TAG) when (parser.name) {
                "programme" -> {
                    matches = parser.getAttributeValue(null, "channel") == id
                    // The start and stop attributes are parsed with UTC as the zone.
                    start = parseDate(parser.getAttributeValue(null, "start").orEmpty(), java.util.TimeZone.getTimeZone("UTC"))
                    end = parseDate(parser.getAttributeValue(null, "stop").orEmpty(), java.util.TimeZone.getTimeZone("UTC"))
                    title = ""
                    description = ""
                }
                "title" -> if (matches) title = parser.nextText()
                "desc" -> if (matches) description = parser.nextText()
            }
            if (parser.eventType == XmlPullParser.END_TAG && parser.name == "programme" && matches) {
                // Keeps programmes that ended at most 8 days ago and start at most 2 days ahead.
                // It stops adding at 1000 entries, and later matches are dropped.
                if (start != null && end != null && end > start && title.isNotBlank() &&
                    end >= now - 8 * 24 * 60 * 60 * 1000L && start <= now + 2 * 24 * 60 * 60 * 1000L &&
                    programs.size < 1000) {
                    programs += EpgProgram(title, description, format.format(Date(start)),
                        format.format(Date(end)), start, end, now in start until end,
                        end <= now)
                }
                // Resets the match so tags after this programme are not attributed to it.
                matches = false
            }
            parser.next()
        }
        return programs
    }

    /**
     * `URLEncoder` writes spaces as '+' and literal pluses as "%2B", so "a b+c" becomes
     * "a%20b%2Bc", which suits path segments.
     */
    internal fun String.encode() = URLEncoder.encode(this, "UTF-8").replace("+", "%20")

    fun buildCatchupStreamUrl(
        credentials: XtreamCredentials, streamId: String, startTimestampMs: Long,
        endTimestampMs: Long, catchupBaseUrl: String? = null,
    ): String {
        // Rounds up to whole minutes, with a minimum of 1: 90,000 ms gives (90,000 + 59,999) /
        // 60,000 = 2. Zero or negative spans give 1.
        val durationMinutes = ((endTimestampMs - startTimestampMs + 59_999) / 60_000).coerceAtLeast(1)
        // The provider's cached zone formats the start time. With no cache entry, the device
        // default zone is used.
        val info = synchronized(providers) { providers[account(credentials).playerApiUrl()] }
        val format = java.text.SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US)
            .apply { timeZone = info?.zone ?: TimeZone.getDefault() }
        val timestamp = format.format(Date(startTimestampMs))
        val (user, password) = credentials.username.encode() to credentials.password.encode()
        // Host priority is the validated explicit base, then the cached `catchupBase` (only when
        // `configuredProvider` is false), then `baseUrl`.
        val base = validatedCatchupBaseUrl(catchupBaseUrl)
            ?: credentials.takeUnless { it.configuredProvider }?.let { info?.catchupBase }
            ?: credentials.baseUrl
        // Layout: /timeshift/user/password/minutes/start/streamId, each segment encoded.
        return "$base/timeshift/$user/$password/$durationMinutes/$timestamp/${streamId.encode()}"
    }

    // -- Catchup URL resolution -----------------------------------------------

    fun catchupUrl(channel: Channel, playlistUrl: String, program: EpgProgram): String? {
        // A channel's `liveSource`, when present, supplies the stream URL and catch-up settings.
        val source = channel.liveSource ?: channel
        if (!program.canReplay(System.currentTimeMillis(), source.catchupDays)) return null
        if (MagSession.isMag(source.streamUrl)) return MagSession.catchup(source, program)
        val start = program.startTimestampMs ?: return null
        val end = program.endTimestampMs ?: return null
        // A non-blank catch-up template takes precedence over Xtream timeshift. Numeric tokens
        // become epoch seconds: start 3,600,000 ms and end 7,200,000 ms give {utc} 3600, {utcend}
        // 7200 and {duration} 3600.
        source.catchupSource?.takeIf(String::isNotBlank)?.let { template ->
            val values = mapOf("{utc}" to start / 1000, "{start}" to start / 1000,
                "{utcend}" to end / 1000, "{end}" to end / 1000,
                "{duration}" to (end - start) / 1000)
            val patterns = mapOf("" to "yyyy", "" to "MM", "" to "dd",
                "" to "HH", "" to "mm", "" to "ss")
            val resolved = values.entries.fold(template) { value, (token, number) -> value.replace(token, number.toString()) }
            // Date tokens are formatted from the start time in the device's default zone.
            val dated = patterns.entries.fold(resolved) { value, (token, pattern) ->
                value.replace(token, java.text.SimpleDateFormat(pattern, java.util.Locale.US).format(Date(start)))
            }
            return runCatching {
                // Relative templates resolve against the stream URL. Only http or https results
                // are returned, and any failure gives null.
                URI(source.streamUrl).resolve(dated).toString()
                    .takeIf { URI(it).scheme in listOf("http", "https") }
            }.getOrNull()
        }
        // Without a template, both credentials and a numeric stream id are needed, or there is no
        // URL.
        val credentials = credentialsFor(source.streamUrl, playlistUrl) ?: return null
        val streamId = extractStreamId(source.streamUrl) ?: return null
        return buildCatchupStreamUrl(credentials, streamId, start, end,
            ProviderSession.catchupServerFor(playlistUrl))
    }
}

/**
 * Replay needs both timestamps, `catchupAvailable`, positive `catchupDays`, an ended programme,
 * and a start no earlier than `catchupDays` × 86,400,000 ms ago. For 2 days, that is now −
 * 172,800,000.
 */
fun EpgProgram.canReplay(now: Long, catchupDays: Int): Boolean {
    val start = startTimestampMs ?: return false
    val end = endTimestampMs ?: return false
    return catchupAvailable && catchupDays > 0 && end <= now && start >= now - catchupDays * 86_400_000L
}

/** The local day [dayOffset] days before [now], from midnight to the last millisecond. */
fun dayBounds(now: Long, dayOffset: Int): LongRange {
    val day = java.util.Calendar.getInstance().apply {
        // Calendar arithmetic in the default zone keeps 23- and 25-hour days correct, where fixed
        // 86,400,000 ms steps would not.
        timeInMillis = now; add(java.util.Calendar.DAY_OF_YEAR, -dayOffset)
        set(java.util.Calendar.HOUR_OF_DAY, 0); set(java.util.Calendar.MINUTE, 0)
        set(java.util.Calendar.SECOND, 0); set(java.util.Calendar.MILLISECOND, 0)
    }
    val start = day.timeInMillis
    day.add(java.util.Calendar.DAY_OF_YEAR, 1)
    // `until` excludes the next midnight, so the range ends on the last millisecond of the day.
    return start until day.timeInMillis
}
