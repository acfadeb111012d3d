/*
 * Turns M3U playlist text into channels grouped by content type and then by group title. parse and
 * parseStream both pass a line sequence to parseReader, which reads it once. Metadata from #EXTINF
 * and group lines is held in local variables until a stream location line arrives; that line
 * becomes one Channel and the pending metadata is cleared. classifyContent picks each entry's
 * type, and extractSeriesInfo splits series names into series, season and episode.
 */
package com.obreza.app

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader

/**
 * Every field is an immutable compiled pattern, so all parsing state lives in the locals of
 * parseReader and calls share nothing mutable.
 */
object M3uParser {
    private val attributeRegex = Regex("")
    private val xtreamMoviePattern = Regex("""(?:^|/)movie/""", RegexOption.IGNORE_CASE)
    private val xtreamSeriesPattern = Regex("""(?:^|/)series/""", RegexOption.IGNORE_CASE)
    private val xtreamLivePattern = Regex("""(?:^|/)live/""", RegexOption.IGNORE_CASE)
    /**
     * Word boundaries keep partial words out: "Movies 2020" matches, "Moviesland" does not.
     */
    private val groupMovieWords = Regex("""\b(movies?|vod|cinema|films?)\b""", RegexOption.IGNORE_CASE)
    private val groupSeriesWords = Regex("""\b(series|tv\s*shows?|seasons?|episodes?)\b""", RegexOption.IGNORE_CASE)
    /**
     * Besides "live" and "channels", this also accepts "24/7", "24-7" and "24 \ 7" written with
     * optional spaces.
     */
    private val groupLiveWords = Regex("""\b(live|live\s*tv|channels?|24\s*[/\\-]\s*7)\b""", RegexOption.IGNORE_CASE)
    private val seriesEpisodeExtractor = Regex(
        pattern = "",
        option = RegexOption.IGNORE_CASE
    )
    private val seriesSeasonEpisodeExtractor = Regex(
        pattern = """^(.*?)\s*(Season\s*\d+\s*Episode\s*\d+)\b(.*)$""",
        option = RegexOption.IGNORE_CASE
    )
    private val simpleEpisodeExtractor = Regex(
        pattern = "",
        option = RegexOption.IGNORE_CASE
    )
    private val normalizedCompactEpisode = Regex(
        pattern = "",
        option = RegexOption.IGNORE_CASE
    )
    /**
     * The lazy first group takes the series name, and leading zeros are dropped from the numbers:
     * "Show - Season 02 Episode 05" gives "Show", "2" and "5".
     */
    private val normalizedWordEpisode = Regex(
        pattern = """^(.*?)\s*[-–|:]?\s*Season\s*0*(\d{1,3})\s*[-._ ]*Episode\s*0*(\d{1,4})\b.*$""",
        option = RegexOption.IGNORE_CASE
    )
    private val normalizedXEpisode = Regex(
        pattern = "",
        option = RegexOption.IGNORE_CASE
    )
    private val normalizedSimpleEpisode = Regex(
        pattern = "",
        option = RegexOption.IGNORE_CASE
    )
    private val normalizedBareEpisode = Regex(
        pattern = "",
        option = RegexOption.IGNORE_CASE
    )
    private val episodeNamePattern = Regex(
        pattern = "",
        option = RegexOption.IGNORE_CASE
    )
    private val vodExtensionPattern = Regex(
        pattern = "",
        option = RegexOption.IGNORE_CASE
    )
    private val liveExtensionPattern = Regex(
        pattern = "",
        option = RegexOption.IGNORE_CASE
    )
    private const val BYTE_ORDER_MARK = '\uFEFF'

    /**
     * A non-comment line that fails this test is ignored and does not clear the pending metadata,
     * so stray text between #EXTINF and its URL is skipped.
     */
    private fun isStreamLocation(line: String): Boolean {
        return "://" in line ||
            line.startsWith("/") ||
            line.startsWith("./") ||
            line.startsWith("../")
    }

    /**
     * In-memory input always runs in full mode with no series filter.
     */
    fun parse(m3uContent: String): Map<VideoType, List<ChannelCategory>> {
        return parseReader(
            lines = m3uContent.lineSequence(),
            compactSeries = false,
            seriesFilter = null
        )
    }

    fun parseStream(
        inputStream: InputStream,
        compactSeries: Boolean = false,
        seriesFilter: String? = null
    ): Map<VideoType, List<ChannelCategory>> {
        // Bytes are decoded as UTF-8, and the lazy line sequence is drained inside parseReader
        // during this call; the reader is not closed here, so the caller keeps ownership of
        // inputStream.
        val reader = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8))
        return parseReader(
            lines = reader.lineSequence(),
            compactSeries = compactSeries,
            seriesFilter = seriesFilter
        )
    }

    /**
     * episodeLabel is built by extractSeriesInfoResult with String.format from the season and
     * episode numbers.
     */
    data class SeriesEpisodeInfo(
        val seriesName: String,
        val seasonNumber: Int,
        val episodeNumber: Int,
        val episodeLabel: String
    )

    // With a forced season the episode number is taken from group 2 instead of group 3.
    private fun extractSeriesInfoResult(result: MatchResult, forcedSeason: Int? = null): SeriesEpisodeInfo? {
        val cleanSeries = result.groupValues[1].trim().trimEnd(*charArrayOf()).trim()
        /**
         * A non-numeric season capture returns null instead of defaulting.
         */
        val season = forcedSeason ?: result.groupValues[2].toIntOrNull() ?: return null
        val episode = result.groupValues[if (forcedSeason == null) 3 else 2].toIntOrNull() ?: return null
        /**
         * A match that leaves no series name, such as a bare "Season 1 Episode 2", is rejected
         * even when both numbers parse.
         */
        if (cleanSeries.isBlank()) return null
        val label = "".format(season, episode)
        return SeriesEpisodeInfo(
            seriesName = cleanSeries,
            seasonNumber = season,
            episodeNumber = episode,
            episodeLabel = label
        )
    }

    /**
     * Patterns are tried in a fixed order and the first whose matchEntire succeeds decides the
     * result, even if extraction then returns null; later patterns are not tried. The last two
     * have no season capture, so their season is forced to 1.
     */
    internal fun extractSeriesInfo(name: String): SeriesEpisodeInfo? {
        normalizedCompactEpisode.matchEntire(name)?.let { return extractSeriesInfoResult(it) }
        normalizedWordEpisode.matchEntire(name)?.let { return extractSeriesInfoResult(it) }
        normalizedXEpisode.matchEntire(name)?.let { return extractSeriesInfoResult(it) }
        normalizedSimpleEpisode.matchEntire(name)?.let { return extractSeriesInfoResult(it, forcedSeason = 1) }
        normalizedBareEpisode.matchEntire(name)?.let { return extractSeriesInfoResult(it, forcedSeason = 1) }
        return null
    }

    private fun parseReader(
        lines: Sequence<String>,
        compactSeries: Boolean,
        seriesFilter: String?
    ): Map<VideoType, List<ChannelCategory>> {
        val channels = mutableListOf<Channel>()
        // Holds "group|lowercased series" keys in compact mode; add returns false for a key seen
        // before, which drops the entry.
        val selectedSeriesGroups = linkedSetOf<String>()
        // Maps each group string to itself so that equal group titles share one instance; keys are
        // case-sensitive, so "Movies" and "movies" stay separate groups.
        val groupDisplayNames = linkedMapOf<String, String>()
        
        // Pending metadata for the next stream URL, filled by #EXTINF and group lines and cleared
        // after each stream line.
        var currentName: String? = null
        var currentGroup: String? = null
        var currentTvgType: String? = null
        var currentLogo: String? = null
        var currentCatchUpDays: Int = 0
        var currentCatchUpSource: String? = null
        var currentDescription: String? = null
        var currentPlaylistSeriesId: String? = null
        var currentTvgId: String? = null
        // Set only by the header line and never reset per entry, so one EPG URL applies to every
        // channel after it.
        var currentPlaylistUrl: String? = null

        lines.forEach { rawLine ->
            val line = rawLine.trim()
            when {
                line.isEmpty() -> Unit
                line.startsWith("", ignoreCase = true) -> {
                    // Takes the first attribute whose lowercased key is in the accepted list;
                    // groups from index 2 on are alternative value captures.
                    val matchedPlaylistAttributes = attributeRegex.findAll(line).firstOrNull { match ->
                        match.groupValues[1].lowercase() in listOf(
                            "",
                            "",
                            ""
                        )
                    }
                    // The first non-blank capture is used and only the text before its first comma
                    // is kept: "a.xml,b.xml" gives "a.xml".
                    currentPlaylistUrl = matchedPlaylistAttributes?.groupValues
                        ?.drop(2)
                        ?.firstOrNull(String::isNotBlank)
                        ?.substringBefore(',')
                }
                line.startsWith("#EXTINF:", ignoreCase = true) -> {
                    // Splitting at the first unquoted comma keeps a title such as group-title="A,
                    // B" whole.
                    val separator = findInfoSeparator(line)
                    if (separator != -1) {
                        // The attribute text runs from after the prefix up to the separator, so
                        // the duration is included with the attributes.
                        val attrsStr = line.substring("#EXTINF:".length, separator)
                        val matches = attributeRegex.findAll(attrsStr)
                        
                        // Attribute state is cleared before reading, so values from an earlier
                        // #EXTINF that never got a URL do not carry over.
                        currentTvgType = null
                        currentGroup = null
                        currentLogo = null
                        currentCatchUpDays = 0
                        currentCatchUpSource = null
                        currentDescription = null
                        currentPlaylistSeriesId = null
                        currentTvgId = null
                        
                        matches.forEach { match ->
                            val key = match.groupValues[1].lowercase()
                            // The value is the first non-empty alternative capture, trimmed; an
                            // attribute with no value yields "".
                            val value = match.groupValues.drop(2).firstOrNull { it.isNotEmpty() }.orEmpty().trim()
                            when (key) {
                                "description",
                                "tvg-description",
                                "plot",
                                "tvg-desc" -> currentDescription = metadataText(value)
                                "group-title", "group" -> currentGroup = value
                                "logo", "tvg-logo" -> currentLogo = value
                                "type", "tvg-type" -> currentTvgType = value
                                "catchup-days",
                                "catchup-period" -> {
                                    // A non-numeric catch-up value becomes 0, which
                                    // classifyContent reads as no catch-up.
                                    currentCatchUpDays = value.toIntOrNull() ?: 0
                                }
                                "catchup-url",
                                "catchup-source" -> currentCatchUpSource = value
                                "tvg-id" -> currentTvgId = value.takeIf { it.isNotBlank() }
                                "series-id",
                                "series_id",
                                "tvg-series-id" -> currentPlaylistSeriesId = value
                            }
                        }
                        val namePart = line.substring(separator + 1).trim()
                        // A blank name becomes null, and the stream line later gives it a numbered
                        // fallback.
                        currentName = namePart.takeIf { it.isNotBlank() }
                    } else {
                        // An #EXTINF with no unquoted comma drops the whole pending entry, name
                        // included; only the header EPG URL survives.
                        currentName = null
                        currentGroup = null
                        currentTvgType = null
                        currentLogo = null
                        currentCatchUpDays = 0
                        currentCatchUpSource = null
                        currentDescription = null
                        currentPlaylistSeriesId = null
                        currentTvgId = null
                    }
                }
                line.startsWith("", ignoreCase = true) -> {
                    // #EXTINF clears currentGroup, so this line only affects the entry whose
                    // #EXTINF comes before it.
                    currentGroup = line.substringAfter(':').trim().takeIf { it.isNotBlank() }
                }
                // Any other directive or comment line is skipped without touching state.
                line.startsWith("#") -> Unit
                else -> {
                    val streamUrl = line.trim()
                    if (streamUrl.isNotBlank() && isStreamLocation(streamUrl)) {
                        // The fallback counts kept channels only, so filtered-out entries do not
                        // advance it: after three kept channels an unnamed entry becomes "Channel
                        // 4".
                        val name = currentName?.takeIf { it.isNotBlank() } ?: "Channel ${channels.size + 1}"
                        val group = (currentGroup?.trim())?.takeIf { it.isNotBlank() } ?: "General"
                        // Entries with no group title share the "General" group.
                        val canonicalGroup = groupDisplayNames.getOrPut(group) { group }
                        
                        val videoType = classifyContent(
                            tvgType = currentTvgType,
                            streamUrl = streamUrl,
                            groupTitle = canonicalGroup,
                            itemName = name,
                            catchupDays = currentCatchUpDays,
                            catchupSource = currentCatchUpSource
                        )
                        // Only series entries are parsed for episodes; if parsing fails, the full
                        // item name is used as the series name for filtering.
                        val episodeInfo = if (videoType == VideoType.SERIES) extractSeriesInfo(name) else null
                        val seriesName = episodeInfo?.seriesName ?: name
                        // In compact mode only the first entry of each series per group is kept.
                        val matchesFilter = when {
                            // A filter takes precedence over compact mode and drops every live and
                            // movie entry, keeping series whose parsed name equals the filter
                            // ignoring case.
                            seriesFilter != null -> {
                                videoType == VideoType.SERIES &&
                                    seriesName.equals(seriesFilter, ignoreCase = true)
                            }
                            compactSeries && videoType == VideoType.SERIES -> {
                                // Because the group is part of the key, the same series in two
                                // groups is kept once in each.
                                selectedSeriesGroups.add("$canonicalGroup|${seriesName.lowercase()}")
                            }
                            else -> true
                        }
                        
                        if (matchesFilter) {
                        // catalogueOnly marks the series entries that compact mode kept as one per
                        // series.
                        channels.add(
                            Channel(
                                name = name,
                                logoUrl = currentLogo,
                                streamUrl = streamUrl,
                                groupTitle = canonicalGroup,
                                catchupDays = currentCatchUpDays,
                                catchupSource = currentCatchUpSource,
                                videoType = videoType,
                                seriesName = episodeInfo?.seriesName,
                                episodeNum = episodeInfo?.episodeLabel,
                                seasonNumber = episodeInfo?.seasonNumber,
                                episodeNumber = episodeInfo?.episodeNumber,
                                tmdbOverview = currentDescription,
                                providerSeriesId = currentPlaylistSeriesId,
                                epgId = currentTvgId,
                                epgUrl = currentPlaylistUrl,
                                catalogueOnly = compactSeries && videoType == VideoType.SERIES
                                )
                            )
                        }
                        // State is cleared after every stream line, kept or filtered, so each
                        // block of metadata applies to exactly one URL.
                        currentName = null
                        currentGroup = null
                        currentTvgType = null
                        currentLogo = null
                        currentCatchUpDays = 0
                        currentCatchUpSource = null
                        currentDescription = null
                        currentPlaylistSeriesId = null
                        currentTvgId = null
                    }
                }
            }
        }

        // Every VideoType gets a key, with an empty list when it has no channels; groupBy keeps
        // groups in first-seen order and entries in playlist order.
        return VideoType.values().associateWith { type ->
            channels.asSequence()
                .filter { it.videoType == type }
                .groupBy { it.groupTitle ?: "General" }
                .map { (groupName, items) -> ChannelCategory(groupName, items) }
        }
    }

    /**
     * Checks run in fixed precedence: URL path segment, declared type, series hints, catch-up,
     * live group words, live extension, movie group words, movie extension, then the LIVE default.
     */
    internal fun classifyContent(
        tvgType: String?,
        streamUrl: String,
        groupTitle: String,
        itemName: String,
        catchupDays: Int,
        catchupSource: String?
    ): VideoType {
        // A path segment decides before any metadata: ".../series/u/p/10.mkv" is SERIES even with
        // tvg-type="live".
        if (xtreamSeriesPattern.containsMatchIn(streamUrl)) return VideoType.SERIES
        if (xtreamMoviePattern.containsMatchIn(streamUrl)) return VideoType.MOVIE
        if (xtreamLivePattern.containsMatchIn(streamUrl)) return VideoType.LIVE

        // Normalizing the type lets spelling variants meet the same case: "Live TV" becomes
        // "live_tv" and "TV-Show" becomes "tv_show".
        val normalizedTvgType = tvgType
            ?.trim()
            ?.lowercase()
            ?.replace('-', '_')
            ?.replace(' ', '_')

        // An unrecognized or missing type falls through to the heuristics below.
        when (normalizedTvgType) {
            "series", "tv_series", "show", "tv_show", "tvshow" -> return VideoType.SERIES
            "movie", "movies", "vod", "film" -> return VideoType.MOVIE
            "live", "livetv", "live_tv", "channel", "hls", "mpegts" -> return VideoType.LIVE
        }

        if (
            groupSeriesWords.containsMatchIn(groupTitle) ||
            episodeNamePattern.containsMatchIn(itemName)
        ) {
            return VideoType.SERIES
        }

        // Any catch-up data marks the entry as LIVE before group words or extensions are checked.
        if (catchupDays > 0 || !catchupSource.isNullOrBlank()) return VideoType.LIVE
        if (groupLiveWords.containsMatchIn(groupTitle)) return VideoType.LIVE

        // The query and fragment are removed before the extension checks: "a.m3u8?token=x" is
        // tested as "a.m3u8".
        val reliableUrl = streamUrl.substringBefore('?').substringBefore('#')
        // The live extension check runs before the movie group words, so a live-extension stream
        // in a "Movies" group stays LIVE.
        if (liveExtensionPattern.containsMatchIn(reliableUrl)) return VideoType.LIVE

        if (groupMovieWords.containsMatchIn(groupTitle)) return VideoType.MOVIE
        if (vodExtensionPattern.containsMatchIn(reliableUrl)) return VideoType.MOVIE

        // An entry that matches no rule is treated as LIVE.
        return VideoType.LIVE
    }

    // Index of the first comma after "#EXTINF:" that is not inside a quoted attribute value, or -1.
    private fun findInfoSeparator(line: String): Int {
        var quote: Char? = null
        // The scan starts after the prefix, so a colon or comma inside "#EXTINF:" itself is never
        // considered.
        var index = "#EXTINF:".length
        while (index < line.length) {
            val character = line[index]
            when {
                // Only the same quote character closes a quote, so an apostrophe inside a
                // double-quoted value does not end it.
                quote != null && character == quote -> quote = null
                quote == null && (character == '"' || character == '\'') -> quote = character
                quote == null && character == ',' -> return index
            }
            index++
        }
        // No comma at all, or one that appears only inside an unclosed quote, gives -1.
        return -1
    }
}
