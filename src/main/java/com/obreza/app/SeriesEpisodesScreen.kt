/*
 * Shows one series and its episodes, picking one of three layouts from the device profile and
 * orientation, and builds the text label for an episode. Portrait non-TV devices get the mobile
 * layout and TV devices get the reference details layout. Every other case, such as a landscape
 * phone or tablet, uses the layout built here: a details view with poster, facts, description,
 * season pills and a favorite toggle, which becomes an episode grid once a season is picked.
 * Selected season, grid visibility, sort order and favorite flag are local state, mostly keyed on
 * the series name so they reset when another series is shown. Focus goes to one shared
 * FocusRequester whenever the view switches or the first visible episode changes.
 */
package com.obreza.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import coil.compose.AsyncImage

/**
 * The first episode stands for the whole series, supplying poster, backdrop, facts and favorite
 * status. showHeader is passed only to the mobile layout, and onSearch is used only by the TV
 * layout and the episode grid.
 */
@Composable
fun SeriesEpisodesScreen(
    seriesName: String,
    episodes: List<Channel>,
    onEpisodeSelected: (Channel) -> Unit,
    onToggleFavorite: (Channel) -> Unit,
    onBack: () -> Unit,
    onSearch: (() -> Unit)? = null,
    showHeader: Boolean = false
) {
    // This check must come first: it excludes TV, so a TV in portrait still reaches the TV branch
    // below.
    if (rememberDeviceProfile() != DeviceProfile.TV && isPortrait()) {
        MobileSeriesEpisodesExperience(
            seriesName,
            episodes,
            onEpisodeSelected,
            onToggleFavorite,
            onBack,
            showHeader
        )
        return
    }
    if (rememberDeviceProfile() == DeviceProfile.TV) {
        ReferenceSeriesDetails(seriesName, episodes, onEpisodeSelected, onToggleFavorite, onBack, onSearch)
        return
    }
    val strings = LocalAppStrings.current
    val compactScreen = isCompactScreen()
    // With an empty list, series is null, which hides the backdrop, poster image, year, rating and
    // favorite button.
    val series = episodes.firstOrNull()
    val seasons = remember(episodes) { episodes.toSeriesSeasons() }
    // With no seasons this defaults to 1. Because seasons is a key, a new episode list resets the
    // choice to its first season.
    var selectedSeason by remember(seriesName, seasons) { mutableStateOf(seasons.firstOrNull()?.number ?: 1) }
    var episodeGridOpen by remember(seriesName) { mutableStateOf(false) }
    var newestFirst by remember(seriesName) { mutableStateOf(false) }
    // Seeded once per series name from the first episode, so a change to that episode's flag made
    // elsewhere is not picked up while the same series stays open.
    var isFavorite by remember(seriesName) { mutableStateOf(series?.isFavorite == true) }

    // Enabled only while the grid is open, so Back first returns to the details view; with the
    // grid closed, Back is left to other handlers.
    BackHandler(enabled = episodeGridOpen) { episodeGridOpen = false }
    val firstFocus = remember { FocusRequester() }
    // Falls back to the first season when the selected number is not among the seasons.
    val currentSeason = seasons.find { it.number == selectedSeason } ?: seasons.firstOrNull()
    // reversed() returns a new list, so the season's own episode order is never changed.
    val sortedEpisodes = remember(currentSeason, newestFirst) {
        val base = currentSeason?.episodes.orEmpty()
        if (newestFirst) base.reversed() else base
    }
    // The first episode's id is a key, so flipping the sort order also moves focus to the new
    // first item. Any failure, for example a requester not yet attached, is ignored.
    LaunchedEffect(episodeGridOpen, seriesName, sortedEpisodes.firstOrNull()?.id) { runCatching { firstFocus.requestFocus() } }

    rememberTitleFacts(series, true, seriesName, episodes)
    Box(Modifier.fillMaxSize().background(kalkiScreenBrush())) {
        series?.tmdbBackdropPath?.takeIf { it.isNotBlank() }?.let { path ->
            AsyncImage(model = path, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            // The dark overlay fades from nearly opaque on the left to more transparent on the
            // right, keeping text readable over the backdrop.
            Box(Modifier.fillMaxSize().background(Brush.horizontalGradient(listOf(Color(0xF00A0C12), Color(0xE00A0C12), Color(0xB00A0C12)))))
        }
        Column(Modifier.fillMaxSize().padding(horizontal = if (compactScreen) 24.dp else 44.dp, vertical = if (compactScreen) 14.dp else 24.dp)) {
            if (episodeGridOpen) {
                // The season is padded to two digits: season 3 shows as S03 and season 12 as S12.
                KalkiScreenHeader(
                    "$seriesName - ${strings.episodes} S${selectedSeason.toString().padStart(2, '0')}",
                    { episodeGridOpen = false },
                    compact = compactScreen,
                    backLabel = strings.backAction
                )
                Spacer(Modifier.height(if (compactScreen) 12.dp else 20.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    if (onSearch != null) {
                        KalkiSearchPill(strings.search, onSearch, Modifier.width(if (compactScreen) 200.dp else 280.dp), compact = compactScreen)
                    } else {
                        // A tiny spacer keeps SpaceBetween pushing the sort pill to the right edge
                        // when there is no search pill.
                        Spacer(Modifier.width(1.dp))
                    }
                    val sortLabel = if (newestFirst) "Newest first" else "Oldest first"
                    KalkiFilterPill(sortLabel, { newestFirst = !newestFirst }, compact = compactScreen)
                }
                Spacer(Modifier.height(if (compactScreen) 12.dp else 20.dp))
                BoxWithConstraints(Modifier.fillMaxSize()) {
                    // Column count follows the available width: 400dp gives 3, 600dp gives 4, and
                    // 700dp or more gives 5.
                    val columns = when { maxWidth < 480.dp -> 3; maxWidth >= 700.dp -> 5; else -> 4 }
                    LazyVerticalGrid(GridCells.Fixed(columns), Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(if (compactScreen) 10.dp else 16.dp), horizontalArrangement = Arrangement.spacedBy(if (compactScreen) 10.dp else 16.dp)) {
                        // Items are keyed by episode id, so duplicate ids within one season would
                        // make the lazy grid fail. Each item gets the full sorted list, its index
                        // and the shared focus requester.
                        itemsIndexed(sortedEpisodes, key = { _, e -> e.id }) { index, _ -> EpisodeGridItem(index, sortedEpisodes, seriesName, firstFocus, onEpisodeSelected, compactScreen) }
                    }
                }
            } else {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                KalkiBackPill(onBack, label = strings.backAction, compact = compactScreen)
                TvClock(color = KalkiColors.textSecondary, style = MaterialTheme.typography.titleMedium)
            }
            Spacer(Modifier.height(if (compactScreen) 14.dp else 26.dp))
            // weight(1f) takes the height left under the top bar, and verticalScroll lets the
            // details scroll on short screens.
            Row(
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(if (compactScreen) 20.dp else 36.dp),
                verticalAlignment = Alignment.Top
            ) {
                Box(
                    Modifier
                        .width(if (compactScreen) 130.dp else 190.dp)
                        .aspectRatio(2f / 3f)
                        .clip(RoundedCornerShape(14.dp))
                        .background(Color(0xFF161B26))
                        .border(1.dp, Color(0x24FFFFFF), RoundedCornerShape(14.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    // The elvis falls back to the logo only when the TMDB path is null. A blank
                    // TMDB path is kept, so the text placeholder is shown instead.
                    val poster = series?.tmdbPosterPath ?: series?.logoUrl
                    if (!poster.isNullOrBlank()) {
                        AsyncImage(
                            poster,
                            seriesName,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Fit
                        )
                    } else {
                        Text(
                            strings.series.uppercase(),
                            color = KalkiColors.textMuted,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
                Column(Modifier.weight(1f)) {
                    Text(
                        seriesName.uppercase(),
                        color = KalkiColors.textPrimary,
                        fontSize = if (compactScreen) 22.sp else 32.sp,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2
                    )
                    Spacer(Modifier.height(8.dp))
                    val facts = buildList {
                        // The count covers episodes from all seasons, not just the selected one.
                        add(countLabel(episodes.size, strings.episode, strings.episodes))
                        series?.releaseYear?.takeIf { it.isNotBlank() }?.let { add(it) }
                        // Shown only for ratings above zero, rounded to one decimal: 7.46 becomes
                        // "★ 7.5". String.format uses the default locale, so the separator can be
                        // a comma.
                        series?.tmdbRating?.takeIf { it > 0.0 }?.let { add("★ ${String.format("%.1f", it)}") }
                    }
                    Text(facts.joinToString("     "), color = KalkiColors.textMuted, fontSize = if (compactScreen) 11.sp else 13.sp, fontWeight = FontWeight.Medium, letterSpacing = 0.8.sp)
                    Spacer(Modifier.height(if (compactScreen) 10.dp else 16.dp))
                    // Provider text comes first, then TMDB, then a fixed sentence when neither
                    // yields text.
                    val overview = metadataText(series?.providerSeriesOverview) ?: metadataText(series?.tmdbOverview) ?: "The provider has not supplied a description for this series."
                    Text(overview, color = KalkiColors.textSecondary, fontSize = if (compactScreen) 11.5.sp else 13.5.sp, lineHeight = if (compactScreen) 17.sp else 21.sp, overflow = TextOverflow.Ellipsis, maxLines = if (compactScreen) 3 else 5)
                    Spacer(Modifier.height(if (compactScreen) 12.dp else 18.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        series?.groupTitle?.takeIf { it.isNotBlank() }?.let { KalkiTagChip(it, compact = compactScreen) }
                        KalkiTagChip(strings.series, compact = compactScreen)
                    }
                    Spacer(Modifier.height(if (compactScreen) 16.dp else 24.dp))
                    Row(
                        Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(if (compactScreen) 10.dp else 14.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Each pill selects its season and opens the grid. Only the first pill
                        // takes the shared focus requester, and only while the grid is closed,
                        // because the grid items use the same requester.
                        seasons.forEachIndexed { index, season ->
                            KalkiPillButton(
                                text = "Season ${season.number.toString().padStart(2, '0')}",
                                onClick = {
                                    selectedSeason = season.number
                                    episodeGridOpen = true
                                },
                                modifier = if (index == 0 && !episodeGridOpen) Modifier.focusRequester(firstFocus) else Modifier,
                                compact = compactScreen
                            )
                        }
                    }
                    // The local flag flips first and is written into the episode object before the
                    // callback runs, so onToggleFavorite receives the already updated value.
                    if (series != null) {
                        Spacer(Modifier.height(if (compactScreen) 12.dp else 18.dp))
                        KalkiPillButton(
                            text = if (isFavorite) strings.removeFromFavorites else strings.addToFavorites,
                            onClick = {
                                isFavorite = !isFavorite
                                series.isFavorite = isFavorite
                                onToggleFavorite(series)
                            },
                            icon = Icons.Outlined.StarOutline,
                            compact = compactScreen
                        )
                    }
                    Spacer(Modifier.height(16.dp))
                }
            }
            }
        }
    }
}

/**
 * Builds "NN - subtitle". For series "Show", name "Show - Pilot" and episode number 1, the result
 * is "01 - Pilot".
 */
internal fun episodeLabel(episode: Channel, seriesName: String): String {
    // Uses the stored episode number when present, otherwise one parsed from the name; with
    // neither, the label has no number prefix.
    val number = episode.episodeNumber ?: M3uParser.extractSeriesInfo(episode.name)?.episodeNumber
    val prefix = number?.let { it.toString().padStart(2, '0') }
    val raw = episode.name.trim()
    // Strip a repeated series name but keep the episode's own title.
    var subtitle = raw
    // The prefix match ignores case. Separator characters left after the removed name are trimmed,
    // so "SHOW: Finale" becomes "Finale".
    if (seriesName.isNotBlank() && subtitle.startsWith(seriesName, ignoreCase = true)) {
        subtitle = subtitle.substring(seriesName.length).trimStart(' ', '-', '–', ':', '|')
    }
    // If nothing is left, for example when the name is only the series name, this falls back to
    // episodeNum, or to the full name when that is null.
    if (subtitle.isBlank()) subtitle = episode.episodeNum ?: episode.name
    return prefix?.let { "$it - $subtitle" } ?: subtitle
}
