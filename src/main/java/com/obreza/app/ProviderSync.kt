/*
 * Converts provider sync content into channels and merges them into an existing channel list. It
 * also holds helpers for strict UTC timestamp parsing and for an offline-window check. Provider
 * channels are indexed by stream URL. Base channels are then replaced or given new logos, and
 * provider channels with unmatched streams are appended.
 */
package com.obreza.app

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Returns epoch milliseconds from the first pattern that consumes the whole string, otherwise
 * null.
 */
fun parseProviderDate(value: String?): Long? {
    if (value.isNullOrBlank()) return null
    for (pattern in listOf("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'")) {
        val position = ParsePosition(0)
        val formatter = SimpleDateFormat(pattern, Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
            // Strict mode rejects out-of-range fields such as month 13.
            isLenient = false
        }
        val parsed = formatter.parse(value, position)
        if (parsed != null && position.index == value.length) return parsed.time
    }
    return null
}

fun mergeProviderCatalog(base: List<Channel>, data: ProviderSyncData): List<Channel> {
    // With nothing to merge, the base list is returned as is.
    if (data.logos.isNullOrEmpty() && data.content.isNullOrEmpty()) return base
    // Unknown type strings fall back to MOVIE instead of failing.
    val providerChannels = (data.content ?: emptyList()).map { item ->
        val type = runCatching { VideoType.valueOf(item.type) }.getOrDefault(VideoType.MOVIE)
        // For example, series "Show", season 3, episode 12 and title "Pilot" give "Show S03E12 -
        // Pilot"; a missing season or episode counts as 1.
        val displayName = if (type == VideoType.SERIES) {
            val showName = item.seriesName.orEmpty().ifBlank { item.title }
            "$showName S${(item.season ?: 1).toString().padStart(2, '0')}E${(item.episode ?: 1).toString().padStart(2, '0')} - ${item.title}"
        } else item.title
        // Catch-up days are clamped to 0..7, so 10 becomes 7.
        Channel(
            name = displayName,
            logoUrl = ProviderSession.asset(item.artwork),
            streamUrl = if (item.streamUrl.startsWith('/')) "${"https://provider.example/".trimEnd('/')}${item.streamUrl}" else item.streamUrl,
            groupTitle = item.category?.ifBlank { "Library" } ?: "Library",
            catchupDays = (item.catchupDays ?: 0).coerceIn(0, 7),
            videoType = type,
            seriesName = item.seriesName,
            seasonNumber = item.season,
            episodeNumber = item.episode,
            tmdbPosterPath = ProviderSession.asset(item.artwork),
            tmdbBackdropPath = ProviderSession.asset(item.backdrop),
            tmdbOverview = metadataText(item.description),
            releaseYear = item.year,
        ).also {
            it.metadataManaged = true
            it.providerGenres = item.genre
            it.providerDirector = item.director
            it.providerCast = item.cast
        }
    }
    // For a duplicate stream URL, associateBy keeps the last item, though every such item with a
    // new stream is still appended below.
    val providerByStream = providerChannels.associateBy { it.streamUrl }
    val baseStreams = base.mapTo(HashSet()) { it.streamUrl }
    // Keeps the base order. A stream match takes the provider channel and carries over the old
    // favorite flag. Otherwise a logo keyed by the trimmed, lowercased name rebuilds the channel,
    // and failing both the channel stays unchanged.
    val merged = base.map { channel ->
        providerByStream[channel.streamUrl]?.also { it.isFavorite = channel.isFavorite } ?: run {
            data.logos?.get(channel.name.trim().lowercase(Locale.ROOT))
                ?.let { logo ->
                    Channel(
                        name = channel.name,
                        logoUrl = logo,
                        streamUrl = channel.streamUrl,
                        groupTitle = channel.groupTitle,
                        catchupDays = channel.catchupDays,
                        catchupSource = channel.catchupSource,
                        videoType = channel.videoType,
                        seriesName = channel.seriesName,
                        seasonNumber = channel.seasonNumber,
                        episodeNumber = channel.episodeNumber,
                        tmdbPosterPath = channel.tmdbPosterPath,
                        tmdbBackdropPath = channel.tmdbBackdropPath,
                        tmdbOverview = channel.tmdbOverview,
                        tmdbRating = channel.tmdbRating,
                        releaseYear = channel.releaseYear,
                        initialFavorite = channel.isFavorite,
                        providerSeriesId = channel.providerSeriesId,
                        epgId = channel.epgId,
                        epgUrl = channel.epgUrl,
                        catalogueOnly = channel.catalogueOnly,
                    ).copyMetadataMarker(channel)
                } ?: channel
        }
    }
    // Only provider channels whose streams are new are appended.
    return merged + providerChannels.filter { it.streamUrl !in baseStreams }
}

/**
 * Copies the fields that the constructor call omits, mutating the receiver.
 */
private fun Channel.copyMetadataMarker(source: Channel): Channel {
    providerSeriesOverview = source.providerSeriesOverview
    metadataManaged = source.metadataManaged
    providerGenres = source.providerGenres
    providerDirector = source.providerDirector
    providerCast = source.providerCast
    return this
}

/**
 * Allows use up to 12 hours (43,200,000 ms) after verification, inclusive, and only before expiry;
 * for example, verified at 1,000 permits now up to 43,201,000.
 */
fun permitsAuthorizedOffline(verified: Long, expiry: Long, revoked: Boolean, now: Long): Boolean =
    !revoked && verified > 0L && now >= verified && now - verified <= 12L * 60L * 60L * 1_000L && now < expiry
