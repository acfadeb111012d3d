package com.obreza.app

/**
 * Groups the per-episode entries of series categories into one card per series.
 * Non-series entries pass through untouched, so live channels and movies keep their
 * individual cards. The grouped card carries the series name as the title and the first
 * available logo.
 */
fun List<Channel>.toSeriesCatalog(): List<Channel> {
    // Returns the same list instance when there is nothing to group, so callers get no copy.
    if (isEmpty() || none { it.videoType == VideoType.SERIES }) return this

    // Keeps series in the order of their first episode; episodes stay in input order within a
    // group.
    val groups = LinkedHashMap<String, MutableList<Channel>>()
    for (channel in this) {
        if (channel.videoType != VideoType.SERIES) continue
        val key = keyOf(channel)
        groups.getOrPut(key) { mutableListOf() }.add(channel)
    }

    val seen = mutableSetOf<String>()
    return mapNotNull { channel ->
        if (channel.videoType != VideoType.SERIES) return@mapNotNull channel
        val key = keyOf(channel)
        // Only the first episode of a series yields a card, placed where that episode stood; later
        // episodes are dropped.
        if (!seen.add(key)) return@mapNotNull null
        buildSeriesCard(groups.getValue(key))
    }
}

/**
 * Trimming and lowercasing make "Show " and "show" one series; falls back to parsed name, then raw
 * name.
 */
private fun keyOf(channel: Channel): String =
    (channel.seriesName
        ?: M3uParser.extractSeriesInfo(channel.name)?.seriesName
        ?: channel.name)
        .trim()
        .lowercase()

private fun buildSeriesCard(episodes: List<Channel>): Channel {
    val first = episodes.first()
    // Title keeps the first episode's original casing, unlike the normalized key.
    val title = first.seriesName
        ?: M3uParser.extractSeriesInfo(first.name)?.seriesName
        ?: first.name
    return Channel(
        name = title,
        logoUrl = episodes.firstNotNullOfOrNull { it.logoUrl },
        streamUrl = first.streamUrl,
        groupTitle = first.groupTitle,
        catchupDays = first.catchupDays,
        catchupSource = first.catchupSource,
        videoType = VideoType.SERIES,
        seriesName = title,
        initialFavorite = episodes.any { it.isFavorite },
        providerSeriesId = first.providerSeriesId,
        catalogueOnly = first.catalogueOnly
    ).apply {
        // Copy resolved artwork and metadata from the first episode of this show.
        tmdbPosterPath = first.tmdbPosterPath
        tmdbBackdropPath = first.tmdbBackdropPath
        // Provider overview takes precedence over the TMDB one.
        tmdbOverview = first.providerSeriesOverview ?: first.tmdbOverview
        providerSeriesOverview = first.providerSeriesOverview
        tmdbRating = first.tmdbRating
        releaseYear = first.releaseYear
        metadataManaged = first.metadataManaged
        providerDirector = first.providerDirector
        providerCast = first.providerCast
        providerGenres = first.providerGenres
    }
}

/**
 * Splits one merged series into seasons with episodes ordered by episode number. Season/episode
 * are read from the channel's metadata first, then parsed from the name, then from the
 * episode tag.
 */
fun List<Channel>.toSeriesSeasons(): List<SeriesSeason> {
    // Drop catalogue-only entries and collapse entries sharing the same stream URL.
    val withStream = filter { !it.catalogueOnly }
    /**
     * A null stream URL counts as one value, so only the first entry without a stream survives.
     */
    val seenStreams = HashSet<String?>()
    val episodes = withStream.filter { seenStreams.add(it.streamUrl) }

    val bySeason = LinkedHashMap<Int, MutableList<Channel>>()
    for (channel in episodes) {
        val season = channel.seasonNumber
            ?: M3uParser.extractSeriesInfo(channel.name)?.seasonNumber
            ?: channel.episodeNum?.let { Regex("S0*(\\d+)", RegexOption.IGNORE_CASE).find(it)?.groupValues?.get(1)?.toIntOrNull() }
            ?: 1
        bySeason.getOrPut(season) { mutableListOf() }.add(channel)
    }
    /**
     * Seasons ascend by number; episodes without a number sort last, ties broken by name.
     */
    return bySeason.toSortedMap().map { (number, eps) ->
        SeriesSeason(number, eps.sortedWith(compareBy({ episodeOf(it) ?: Int.MAX_VALUE }, { it.name })))
    }
}

private fun episodeOf(channel: Channel): Int? = channel.episodeNumber
    ?: M3uParser.extractSeriesInfo(channel.name)?.episodeNumber
    ?: channel.episodeNum?.let { Regex("E0*(\\d+)", RegexOption.IGNORE_CASE).find(it)?.groupValues?.get(1)?.toIntOrNull() }

/**
 * Number of titles a category shows: grouped series count as one each.
 */
fun ChannelCategory.seriesTitleCount(): Int =
    if (channels.any { it.videoType == VideoType.SERIES }) channels.toSeriesCatalog().size
    else channels.size

/**
 * The series a channel belongs to: its series name, else the name parsed from the title, else the title.
 */
fun seriesTitle(channel: Channel): String =
    channel.seriesName ?: M3uParser.extractSeriesInfo(channel.name)?.seriesName ?: channel.name

/**
 * "S01E02" from the episode's numbers (read like toSeriesSeasons does), else its episode tag, else its name.
 */
fun Channel.episodeCode(): String {
    val info = M3uParser.extractSeriesInfo(name)
    val episode = episodeNumber ?: info?.episodeNumber ?: return episodeNum ?: name
    return "S%02dE%02d".format(seasonNumber ?: info?.seasonNumber ?: 1, episode)
}

/**
 * Episodes to play through: the given queue, else the channel's series in the catalogue, else the channel alone.
 */
fun playbackQueueFor(channel: Channel, catalog: List<Channel>, queue: List<Channel>): List<Channel> =
    queue.ifEmpty { catalog.filter { it.videoType == VideoType.SERIES && seriesTitle(it) == seriesTitle(channel) } }.ifEmpty { listOf(channel) }
