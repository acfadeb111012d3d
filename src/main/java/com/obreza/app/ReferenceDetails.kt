/*
 * Builds the details screens for a single title and for a series, along with the shared pieces
 * they draw: poster, title, text lines, credits, genre tags and pill buttons. rememberTitleFacts
 * feeds both screens. It keeps facts such as genres, credits, runtime and trailers in Compose
 * state keyed by channel id. It fills that state from the channel's provider fields first, then
 * from loaded metadata, which it also writes back onto the channel and matching episodes. Both
 * screens draw inside ReferenceDetailsStage and multiply every size by the scale it passes in. The
 * series screen swaps to MovieLibraryLayout while a season is selected, and Back clears that
 * selection.
 */
package com.obreza.app

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.saveable.rememberSaveable
import coil.compose.AsyncImage
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * Returns the facts to show for a channel, or null until some are set. The returned state is read
 * during composition, so callers recompose when the effect fills it. Provider fields on the
 * channel are published first, and loaded metadata can later replace them.
 */
@Composable
internal fun rememberTitleFacts(
    channel: Channel?,
    series: Boolean,
    title: String,
    episodes: List<Channel> = emptyList()
): TmdbTitleDetails? {
    // Keyed on the id, so a different channel starts from null. A title change alone restarts the
    // effect but keeps the facts already shown.
    val state = remember(channel?.id) { mutableStateOf<TmdbTitleDetails?>(null) }
    LaunchedEffect(channel?.id, title) {
        // A null or live channel never gets facts, so the state stays null for it.
        if (channel == null || channel.videoType == VideoType.LIVE) return@LaunchedEffect
        
        // Provider-managed titles show the facts stored on the channel right away.
        if (channel.metadataManaged) {
            // Creators come only for series and reuse the director field. "A, B" gives two
            // creators, "A" and "B", after trimming.
            val creators = if (series) channel.providerDirector?.split(',')?.map { TmdbCreator(it.trim()) } ?: emptyList() else emptyList()
            // Genres split on both commas and slashes, so "Drama/Crime, Thriller" gives three
            // genres. Every crew entry gets job "Director", which is the job the movie screen
            // filters on.
            state.value = TmdbTitleDetails(
                genres = channel.providerGenres?.split(',', '/')?.map { TmdbGenre(it.trim()) } ?: emptyList(),
                created_by = creators,
                credits = TmdbCreditsResponse(
                    cast = channel.providerCast?.split(',')?.mapIndexed { index, name -> TmdbCastMember(index, name.trim(), null, null) } ?: emptyList(),
                    crew = channel.providerDirector?.split(',')?.map { TmdbCrewMember(it.trim(), "Director") } ?: emptyList()
                )
            )
        }

        // A managed channel that already has overview text stops here. Any other channel goes on
        // to load metadata, and managed facts stay visible while it loads.
        if (channel.metadataManaged && metadataText(channel.tmdbOverview) != null) return@LaunchedEffect
        // Cancellation is rethrown so a key change or leaving composition still ends the
        // coroutine. Any other failure or a null result leaves the current state untouched.
        val metadata = try {
            loadProviderTitleMetadata(channel, series, ProviderSession.metadataPlaylistUrl)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return@LaunchedEffect
        } ?: return@LaunchedEffect
        try {
            // For a series, the metadata goes to every episode whose series title matches the
            // channel's, ignoring case. Deduping by id stops the channel being written twice
            // when it is also in episodes.
            val descendants = if (series)
                (episodes + channel)
                    .distinctBy(Channel::id)
                    .filter { seriesTitle(it).equals(seriesTitle(channel), ignoreCase = true) }
            else
                listOf(channel)
            // Each matching channel is updated before the facts are published. If an update throws
            // partway, earlier channels keep their changes and the state is not replaced.
            descendants.forEach { applyProviderTitleMetadata(it, metadata, series) }
            state.value = metadata.facts
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Metadata is optional; keep whatever is already shown.
        }
    }
    return state.value
}

@Composable
internal fun ReferenceMovieDetails(
    channel: Channel,
    onPlay: (Channel) -> Unit,
    onFavorite: (Channel) -> Unit,
    onBack: () -> Unit
) {
    // Decides whether rememberTitleFacts treats this channel as a series when building creators
    // and applying metadata.
    val series = channel.videoType == VideoType.SERIES
    val title = seriesTitle(channel)
    val details = rememberTitleFacts(channel, series, title)
    val context = LocalContext.current
    val play = remember { FocusRequester() }
    // Runs once per channel id and waits 100 ms so the Watch Now pill is composed before focus is
    // moved to it.
    LaunchedEffect(channel.id) { delay(100); play.requestFocus() }
    
    ReferenceDetailsStage(channel, true) { scale ->
        ReferenceHeader(null, scale, onBack, false)
        // Every measure is a design value times scale. With a scale of 0.5, this top padding is
        // 140 × 0.5 = 70 dp.
        Row(
            Modifier.padding(top = (140f * scale.value).dp).fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy((62f * scale.value).dp),
            verticalAlignment = Alignment.Top
        ) {
            DetailsPoster(channel, channel.name, scale)
            Column(Modifier.weight(1f).height((640f * scale.value).dp).verticalScroll(rememberScrollState()), Arrangement.Top, Alignment.Start) {
                // Remembered click lambdas keep the same instance across recompositions until
                // their keys change.
                val playClick = remember(channel, onPlay) { { onPlay(channel) } }
                
                val trailerClick: () -> Unit = remember(details, context) { 
                    {
                        // Keeps only YouTube trailers, and the sort puts official ones first
                        // because true sorts above false in descending order. The sort is stable,
                        // so entries that tie keep their original order before the first is taken.
                        val trailer = details?.videos?.results
                            ?.filter { it.site == "YouTube" && it.type == "Trailer" }
                            ?.sortedByDescending { it.official }
                            ?.firstOrNull()
                        if (trailer == null) {
                            Toast.makeText(context, "No trailer available for this title", Toast.LENGTH_SHORT).show()
                        } else {
                            // startActivity throws when no app can open the link, and the failure
                            // is shown as a toast instead of crashing.
                            runCatching {
                                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=${trailer.key}")))
                            }.onFailure { 
                                Toast.makeText(context, "No app available to open this trailer", Toast.LENGTH_SHORT).show() 
                            }
                        }
                    }
                }

                Row(horizontalArrangement = Arrangement.spacedBy((37f * scale.value).dp)) {
                    DetailsPill("Watch Now", scale, Modifier.focusRequester(play), Icons.Outlined.PlayArrow, onClick = playClick)
                    DetailsPill("View Trailer", scale, onClick = trailerClick)
                }
                Spacer(Modifier.height((62f * scale.value).dp))
                DetailsTitle(channel.name, scale)
                Spacer(Modifier.height((20f * scale.value).dp))
                // Absent parts are dropped and the rest are joined by five spaces. A runtime of
                // 135 becomes "2h 15m", and a rating of 7.46 becomes "Rating 7.5". If every part
                // is absent, the empty string draws nothing.
                DetailsText(buildList {
                    channel.releaseYear?.let(::add)
                    details?.runtime?.takeIf { r -> r > 0 }?.let { r -> add("${r / 60}h ${r % 60}m") }
                    // String.format uses the default locale, so some devices show a comma as the
                    // decimal mark.
                    channel.tmdbRating?.takeIf { r -> r > 0.0 }?.let { r -> add("Rating %.1f".format(r)) }
                }.joinToString("     "), scale)
                Spacer(Modifier.height((30f * scale.value).dp))
                // Uses fallback text when metadataText yields nothing for the overview.
                DetailsText(metadataText(channel.tmdbOverview) ?: "The provider has not supplied a description for this title.", scale, maxLines = 5)
                Spacer(Modifier.height((18f * scale.value).dp))
                DetailsCredit("Director", details?.credits?.crew?.filter { it.job == "Director" }?.map { it.name }, scale)
                // Writer, Screenplay and Story entries are merged, and distinct drops a person
                // listed under more than one of these jobs.
                DetailsCredit("Writers", details?.credits?.crew?.filter { it.job in listOf("Writer", "Screenplay", "Story") }?.map { it.name }?.distinct(), scale)
                Spacer(Modifier.height((24f * scale.value).dp))
                DetailsTags(details, channel, scale)
                Spacer(Modifier.height((28f * scale.value).dp))
                
                // Flips the flag on the channel before calling onFavorite, so the callback sees
                // the new value.
                val favoriteClick = remember(channel, onFavorite) { { channel.isFavorite = !channel.isFavorite; onFavorite(channel) } }

                DetailsPill(
                    if (channel.isFavorite) "Remove favorite" else "Add favorite",
                    scale,
                    icon = Icons.Outlined.StarOutline,
                    onClick = favoriteClick
                )
            }
        }
    }
}

@Composable
internal fun ReferenceSeriesDetails(
    seriesName: String,
    episodes: List<Channel>,
    onEpisode: (Channel) -> Unit,
    onFavorite: (Channel) -> Unit,
    onBack: () -> Unit,
    onSourceBack: (() -> Unit)?,
    loading: Boolean = false
) {
    // The first episode supplies the facts, poster, year, overview and favourite flag for the
    // whole series. It is null when there are no episodes.
    val firstEpisode = episodes.firstOrNull()
    val details = rememberTitleFacts(firstEpisode, true, seriesName, episodes)
    val seasons = remember(episodes) { episodes.toSeriesSeasons() }
    // The selected season and last chosen stream survive configuration changes and reset when the
    // series name changes. A null season means the overview page is showing.
    val selectedSeason = rememberSaveable(seriesName) { mutableStateOf<Int?>(null) }
    val selectedStream = rememberSaveable(seriesName) { mutableStateOf<String?>(null) }
    val firstSeason = remember { FocusRequester() }
    // Only active while a season is open, so Back returns to the overview instead of leaving the
    // screen.
    BackHandler(enabled = selectedSeason.value != null) { selectedSeason.value = null }
    // Re-requests focus after each season switch and when the first season's number changes, for
    // example once seasons load. runCatching absorbs the failure when no pill holds the requester,
    // such as with no seasons.
    LaunchedEffect(seriesName, selectedSeason.value, seasons.firstOrNull()?.number) {
        delay(120)
        runCatching { firstSeason.requestFocus() }
    }
    // Only a season number that still exists in the list opens the episode layout; any other
    // selection falls through to the overview.
    seasons.firstOrNull { it.number == selectedSeason.value }?.let { season ->
        val adaptedTitle = "$seriesName - SEASON ${season.number.toString().padStart(2, '0')}"
        // Records the chosen stream URL before calling onEpisode, and the URL is passed to the
        // layout as its last argument.
        val selectEpisode = remember(selectedStream, onEpisode) { { episode: Channel -> selectedStream.value = episode.streamUrl; onEpisode(episode) } }
        val sourceBack: () -> Unit = remember(onSourceBack) { { onSourceBack?.invoke() } }
        // back and clearSelection both return to the overview by clearing the selected season.
        val back = remember(selectedSeason) { { selectedSeason.value = null } }
        val clearSelection = remember(selectedSeason) { { selectedSeason.value = null } }
        MovieLibraryLayout(adaptedTitle, season.episodes, "Back to seasons", firstSeason, selectEpisode, sourceBack, back, clearSelection, selectedStream.value)
        return
    }
    // Passes false for the backdrop, so the series overview always draws HomeBackdrop.
    ReferenceDetailsStage(firstEpisode, false) { scale ->
        ReferenceHeader(null, scale, onBack)
        Row(
            Modifier.padding(top = (140f * scale.value).dp).fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy((62f * scale.value).dp),
            verticalAlignment = Alignment.Top
        ) {
            DetailsPoster(firstEpisode, seriesName, scale)
            Column(Modifier.weight(1f).height((640f * scale.value).dp).verticalScroll(rememberScrollState()), Arrangement.Top, Alignment.Start) {
                DetailsTitle(seriesName, scale)
                Spacer(Modifier.height((18f * scale.value).dp))
                DetailsText(listOfNotNull("TV Series", firstEpisode?.releaseYear).joinToString("     "), scale)
                Spacer(Modifier.height((30f * scale.value).dp))
                // A series overview from the provider is preferred over the first episode's own
                // overview.
                val seriesInfo = metadataText(firstEpisode?.providerSeriesOverview) ?: metadataText(firstEpisode?.tmdbOverview)
                DetailsText(seriesInfo ?: "The provider has not supplied a description for this series.", scale, maxLines = 5)
                Spacer(Modifier.height((34f * scale.value).dp))
                DetailsCredit("Creators", details?.created_by?.map { it.name }, scale)
                // Shows the first four cast members in their listed order.
                DetailsCredit("Stars", details?.credits?.cast?.take(4)?.map { it.name }, scale)
                Spacer(Modifier.height((24f * scale.value).dp))
                DetailsTags(details, firstEpisode, scale)
                Spacer(Modifier.height((60f * scale.value).dp))
                Row(
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy((38f * scale.value).dp)
                ) {
                    // Only the first season pill is tied to firstSeason, which is the one the
                    // focus effect targets.
                    seasons.forEachIndexed { index, season ->
                        DetailsPill(
                            "Season ${season.number.toString().padStart(2, '0')}",
                            scale,
                            Modifier.then(if (index == 0) Modifier.focusRequester(firstSeason) else Modifier),
                            compact = true,
                            onClick = remember(selectedSeason, season) { { selectedSeason.value = season.number } }
                        )
                    }
                }
                // While loading, the loading card replaces the empty-season message. Any seasons
                // already known still show as pills above it.
                if (loading) {
                    KalkiLoadingCard("Loading episodes", "Fetching seasons from your provider", compact = true)
                } else if (seasons.isEmpty()) DetailsText("No episodes available", scale)
                if (firstEpisode != null) {
                    Spacer(Modifier.height((28f * scale.value).dp))
                    DetailsPill(
                        if (firstEpisode.isFavorite) "Remove favorite" else "Add favorite",
                        scale,
                        icon = Icons.Outlined.StarOutline,
                        onClick = remember(firstEpisode, onFavorite) { { firstEpisode.isFavorite = !firstEpisode.isFavorite; onFavorite(firstEpisode) } }
                    )
                }
            }
        }
    }
}

/**
 * The backdrop image prefers the backdrop path, then the poster, then the logo. When no image is
 * set or backdrop is false, HomeBackdrop is drawn instead. Content is padded 60 × scale on each
 * side.
 */
@Composable
private fun ReferenceDetailsStage(channel: Channel?, backdrop: Boolean, content: @Composable BoxScope.(Dp) -> Unit) = ReferenceStage(
    background = {
        val detailsUrl = channel?.tmdbBackdropPath ?: channel?.tmdbPosterPath ?: channel?.logoUrl
        if (backdrop && !detailsUrl.isNullOrBlank()) {
            AsyncImage(
                model = detailsUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize().blur(60.dp),
                contentScale = ContentScale.Crop
            )
            // A radial gradient is layered over the blurred image, sized to fill the screen.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(
                        Brush.radialGradient(
                            listOf(Color(0x99594A51), Color(0xD32E1125)),
                            radius = 1200f
                        )
                    )
            )
        } else HomeBackdrop(Modifier.fillMaxSize())
    },
    content = { scale ->
        Box(Modifier.fillMaxSize().padding(horizontal = (60f * scale.value).dp), Alignment.TopStart) { content(scale) }
    }
)

@Composable
private fun DetailsPoster(channel: Channel?, title: String, scale: Dp) { 
    // The poster box has a fixed scaled size of 474 by 563. Fit keeps the whole image visible
    // against the dark box colour.
    Box(
        Modifier.size((474f * scale.value).dp, (563f * scale.value).dp).clip(RoundedCornerShape((35f * scale.value).dp)).background(Color(0xFF222628)), 
        Alignment.Center
    ) { 
        // Uses the poster, then the logo, never the backdrop. Without either, the title is drawn
        // as text.
        val url = channel?.tmdbPosterPath ?: channel?.logoUrl
        if (!url.isNullOrBlank()) {
            AsyncImage(
                model = url,
                contentDescription = title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )
        } else DetailsText(title, scale) 
    } 
}

/**
 * Upper-cases with Locale.ROOT so the result does not change with the device language.
 */
@Composable
private fun DetailsTitle(title: String, scale: Dp) = Text(title.uppercase(Locale.ROOT), color = homeInk, fontSize = (44f * scale.value).sp, fontWeight = FontWeight.SemiBold, fontFamily = homeFont, letterSpacing = (1.2f * scale.value).sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
/**
 * Draws nothing for blank text, which lets callers pass joined lists that may be empty.
 */
@Composable
private fun DetailsText(text: String, scale: Dp, maxLines: Int = 2) { if (text.isNotBlank()) Text(text, color = Color(0xFFC6C5C7), fontSize = (20f * scale.value).sp, fontFamily = homeFont, lineHeight = (24f * scale.value).sp, maxLines = maxLines, overflow = TextOverflow.Ellipsis) }
/**
 * Hides the whole line and its spacer when the list is null or empty.
 */
@Composable private fun DetailsCredit(label: String, values: List<String>?, scale: Dp) { if (!values.isNullOrEmpty()) { DetailsText("$label : ${values.joinToString(", ")}", scale); Spacer(Modifier.height((16f * scale.value).dp)) } }
/**
 * Shows up to four genre names, or the channel's group title when there are no genres.
 */
@Composable
private fun DetailsTags(details: TmdbTitleDetails?, channel: Channel?, scale: Dp) = Row(
    modifier = Modifier.horizontalScroll(rememberScrollState()),
    horizontalArrangement = Arrangement.spacedBy((24f * scale.value).dp),
    verticalAlignment = Alignment.Top
) {
    (details?.genres?.map { it.name }?.takeIf { it.isNotEmpty() } ?: listOfNotNull(channel?.groupTitle))
        .take(4)
        .forEach {
            Text(
                it,
                Modifier.clip(RoundedCornerShape(50))
                    .background(Color(0x445F6062))
                    .padding(horizontal = (13f * scale.value).dp, vertical = (6f * scale.value).dp),
                color = homeInk,
                fontSize = (20f * scale.value).sp,
                fontFamily = homeFont
            )
        }
}

/**
 * The compact variant, used for season buttons, is taller (73 against 67) with a smaller minimum
 * width (169 against 195), an opaque fill and a visible border.
 */
@Composable
internal fun DetailsPill(
    label: String,
    scale: Dp,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    compact: Boolean = false,
    onClick: () -> Unit
) {
    KalkiFocusSurface(
        onClick = onClick,
        modifier = modifier
            .height(((if (compact) 73f else 67f) * scale.value).dp)
            .widthIn(min = ((if (compact) 169f else 195f) * scale.value).dp),
        shape = RoundedCornerShape(50),
        focusScale = 1.03f,
        containerColor = if (compact) Color(0xFF202231) else Color(0x446F6A6C),
        contentColor = Color(0x667F7F7F),
        borderColor = if (compact) Color(0xFF85858B) else Color.Transparent,
        borderWidth = (2f * scale.value).dp
    ) {
        Row(
            modifier = Modifier.padding(horizontal = (24f * scale.value).dp).fillMaxHeight(),
            horizontalArrangement = Arrangement.spacedBy((12f * scale.value).dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // When set, the icon sits before the label, with a 12 × scale gap between them.
            if (icon != null) Icon(icon, null, Modifier.size((30f * scale.value).dp), tint = homeInk)
            Text(label, color = homeInk, fontSize = (20f * scale.value).sp, fontFamily = homeFont, maxLines = 1)
        }
    }
}
