/*
 * Models one playlist entry, such as a live channel or another video type, with its catch-up,
 * series, EPG and metadata fields. Fields that can change after creation are held in Compose
 * state, so UI that reads them redraws when they are set. The provider text fields and
 * metadataManaged are plain fields. Equality and hashing use only streamUrl. Each instance also
 * gets its own id from a shared counter, so two equal channels still have different ids.
 */
package com.obreza.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.atomic.AtomicLong

class Channel(
    val name: String,
    val logoUrl: String?,
    val streamUrl: String,
    val groupTitle: String?,
    catchupDays: Int = 0,
    val catchupSource: String? = null,
    val videoType: VideoType = VideoType.LIVE,
    val seriesName: String? = null,
    val episodeNum: String? = null,
    val seasonNumber: Int? = null,
    val episodeNumber: Int? = null,
    tmdbPosterPath: String? = null,
    tmdbBackdropPath: String? = null,
    tmdbOverview: String? = null,
    tmdbRating: Double? = null,
    releaseYear: String? = null,
    initialFavorite: Boolean = false,
    val providerSeriesId: String? = null,
    epgId: String? = null,
    val epgUrl: String? = null,
    val catalogueOnly: Boolean = false
) {
    /**
     * These constructor values are copied into Compose snapshot state, so setting one recomposes
     * any composable that read it.
     */
    var catchupDays by mutableIntStateOf(catchupDays)
    var epgId by mutableStateOf(epgId)
    var providerSeriesOverview by mutableStateOf<String?>(null)
    var tmdbPosterPath by mutableStateOf(tmdbPosterPath)
    var tmdbBackdropPath by mutableStateOf(tmdbBackdropPath)
    var tmdbOverview by mutableStateOf(tmdbOverview)
    var tmdbRating by mutableStateOf(tmdbRating)
    var releaseYear by mutableStateOf(releaseYear)
    /**
     * Plain fields, not observable, so changing them triggers no recomposition.
     */
    var metadataManaged = false
    var providerGenres: String? = null
    var providerDirector: String? = null
    var providerCast: String? = null
    var isFavorite by mutableStateOf(initialFavorite)

    // Context-specific metadata, not part of channel identity.
    internal var liveSource: Channel? = null
    internal var archiveProgram: EpgProgram? = null
    /**
     * The id comes from the shared counter: the first Channel made in the process gets "1". The
     * atomic increment keeps ids unique across threads.
     */
    val id: String = nextIdentity.incrementAndGet().toString()

    /**
     * Two entries with the same streamUrl but different names are equal, so a set or map keeps
     * only one of them.
     */
    override fun equals(other: Any?): Boolean = this === other || (other is Channel && streamUrl == other.streamUrl)

    override fun hashCode(): Int = streamUrl.hashCode()

    private companion object {
        // The counter is shared by every Channel and starts at zero.
        val nextIdentity = AtomicLong()
    }
}
