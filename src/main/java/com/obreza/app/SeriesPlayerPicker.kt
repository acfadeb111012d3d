/*
 * Composable that shows a row of season chips and a row of episode cards for the series of the
 * given channel, and passes the chosen episode to onEpisode. Seasons come from the playback queue,
 * and the season that holds the playing stream is selected first. A chosen season is kept in
 * selectedSeason, and that value decides which episodes appear. Picking a season also increments a
 * counter, which tells the LaunchedEffect to scroll the episode row and then move focus to the
 * card that holds initialFocus.
 */
package com.obreza.app

import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import coil.compose.AsyncImage
import kotlinx.coroutines.delay

@androidx.compose.runtime.Composable
internal fun SeriesPlayerPicker(
    channel: Channel,
    queue: List<Channel>,
    scale: Dp,
    initialFocus: FocusRequester,
    modifier: Modifier = Modifier,
    onEpisode: (Channel) -> Unit,
) {
    // Season grouping is computed again only when the playing stream URL or the queue changes, not
    // on every recomposition.
    val seasons = remember(channel.streamUrl, queue) {
        playbackQueueFor(channel, emptyList(), queue).toSeriesSeasons()
    }
    // The season whose episodes contain the playing stream URL; if no season holds it, the value
    // falls back to 1.
    val currentSeason = seasons.firstOrNull { season ->
        season.episodes.any { it.streamUrl == channel.streamUrl }
    }?.number ?: 1
    // Keyed on series title and current season, so the user's pick resets when the series changes
    // or playback moves to another season, and survives other recompositions.
    var selectedSeason by remember(seriesTitle(channel), currentSeason) {
        mutableIntStateOf(currentSeason)
    }
    // If no season carries the selected number (for example the fallback 1 when seasons start at
    // 2), the episode row is empty.
    val episodes = seasons.firstOrNull { it.number == selectedSeason }?.episodes.orEmpty()
    // When the viewed season is not the playing one, indexOfFirst gives -1 and this becomes 0. For
    // example, playing S02E05 while viewing season 1 targets the first card of season 1.
    val currentEpisodeIndex = episodes.indexOfFirst { it.streamUrl == channel.streamUrl }
        .coerceAtLeast(0)
    // Only applies on first composition; later moves go through the effect below.
    val episodeState = rememberLazyListState(initialFirstVisibleItemIndex = currentEpisodeIndex)
    // The season row opens scrolled to the selected chip, or to the first chip when there is no
    // match.
    val seasonState = rememberLazyListState(
        initialFirstVisibleItemIndex = seasons.indexOfFirst { it.number == selectedSeason }
            .coerceAtLeast(0)
    )
    // Bumped on each season pick so the episode row takes focus afterwards.
    var pendingEpisodeFocus by remember { mutableIntStateOf(0) }
    // Runs again when the season, the stream or the counter changes, and scrolls the episode row
    // to the target index. Focus is requested only after at least one season pick. The counter
    // never goes back to zero, so after a first pick, later season or stream changes also move
    // focus.
    LaunchedEffect(selectedSeason, channel.streamUrl, pendingEpisodeFocus) {
        if (episodes.isNotEmpty()) episodeState.scrollToItem(currentEpisodeIndex)
        if (pendingEpisodeFocus <= 0) return@LaunchedEffect
        // Gives the newly chosen season's cards a moment to compose and attach the requester
        // before focus is requested.
        delay(100)
        // requestFocus throws when no composed node carries the requester, such as when the season
        // is empty, so that failure is swallowed.
        runCatching { initialFocus.requestFocus() }
    }
    // focusGroup makes the header, season chips and episodes one focus traversal group.
    androidx.compose.foundation.layout.Column(
        modifier = modifier.focusGroup(),
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(16 * scale)
    ) {
        androidx.compose.foundation.layout.Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
        ) {
            // Sizes scale with the Dp value of scale. For example, scale 1.5.dp gives 21 × 1.5 =
            // 31.5 sp here.
            Text(
                "EPISODES & SEASONS",
                color = homeInk,
                fontSize = (21 * scale.value).sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = homeFont
            )
            androidx.compose.foundation.layout.Spacer(Modifier.width(24 * scale))
            Text(
                seriesTitle(channel),
                color = homeIcon,
                fontSize = (18 * scale.value).sp,
                fontFamily = homeFont,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        LazyRow(
            state = seasonState,
            modifier = Modifier.height(48 * scale),
            horizontalArrangement = Arrangement.spacedBy(16 * scale)
        ) {
            // Season numbers are the item keys, so they must be unique; LazyRow rejects duplicate
            // keys.
            itemsIndexed(seasons, key = { _, season -> season.number }) { _, season ->
                KalkiFocusSurface(
                    onClick = {
                        selectedSeason = season.number
                        pendingEpisodeFocus++
                    },
                    modifier = Modifier
                        .semantics {
                            // Exposes the selected chip to accessibility services, matching the
                            // lighter container color used for it below.
                            selected = season.number == selectedSeason
                        }
                        .height(scale * 46),
                    shape = RoundedCornerShape(scale * 10),
                    containerColor = Color(
                        if (season.number == selectedSeason) 0xFF4B5558
                        else 0xFF273034
                    ),
                    focusedContainerColor = Color(0xFF697579),
                    focusScale = 1f
                ) {
                    // Pads the number to two digits: season 3 shows "Season 03", and season 12
                    // shows "Season 12".
                    Text(
                        "Season ${season.number.toString().padStart(2, '0')}",
                        modifier = Modifier.padding(horizontal = scale * 18, vertical = scale * 10),
                        color = homeInk,
                        fontSize = (scale.value * 18).sp,
                        fontFamily = homeFont
                    )
                }
            }
        }
        LazyRow(
            state = episodeState,
            modifier = Modifier
                .fillMaxWidth()
                .height(230 * scale),
            horizontalArrangement = Arrangement.spacedBy(24 * scale)
        ) {
            // Episode ids are the keys and must be unique within a season.
            itemsIndexed(episodes, key = { _, item -> item.id }) { index, item ->
                val isCurrent = item.streamUrl == channel.streamUrl
                // Clicking any card, including the current one, passes that episode to onEpisode.
                KalkiFocusSurface(
                    onClick = { onEpisode(item) },
                    modifier = Modifier
                        .width(scale * 267)
                        .height(scale * 222)
                        .semantics {
                            selected = isCurrent
                            contentDescription = "Play ${item.episodeCode()} - ${item.name}"
                        }
                        .then(
                            // The current episode carries the initial focus requester.
                            if (index == currentEpisodeIndex) Modifier.focusRequester(initialFocus)
                            else Modifier
                        ),
                    shape = RoundedCornerShape(scale * 20),
                    containerColor = Color(0xFF202A2E),
                    focusedContainerColor = Color(0xFF4D5C62),
                    borderWidth = if (isCurrent) scale * 2 else 0.dp,
                    borderColor = if (isCurrent) homeInk else Color.Transparent,
                    focusScale = 1.015f
                ) {
                    androidx.compose.foundation.layout.Column(modifier = Modifier.fillMaxSize()) {
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .weight(1f)
                                .background(Color(0xFF11191C)),
                            contentAlignment = androidx.compose.ui.Alignment.TopStart
                        ) {
                            // Uses the poster path when it is present and otherwise the logo URL.
                            // Fit keeps the whole image inside the dark backdrop.
                            AsyncImage(
                                item.tmdbPosterPath ?: item.logoUrl,
                                null,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Fit
                            )
                            Icon(
                                Icons.Outlined.PlayArrow,
                                null,
                                tint = Color.White,
                                modifier = Modifier
                                    .align(androidx.compose.ui.Alignment.Center)
                                    .size(54 * scale)
                            )
                            // The badge appears only on the card whose stream URL matches the
                            // playing channel, so it shows only in the season that holds it.
                            if (isCurrent) {
                                Text(
                                    "NOW PLAYING",
                                    modifier = Modifier
                                        .align(androidx.compose.ui.Alignment.TopStart)
                                        .background(Color(0xDB101B20))
                                        .padding(8 * scale),
                                    color = Color.White,
                                    fontSize = (12 * scale.value).sp,
                                    fontFamily = homeFont
                                )
                            }
                        }
                        // Strips the series title and a leading SxxEyy code with its separators,
                        // case-insensitively. For example, with title "Show", "Show S01E02 -
                        // Pilot" becomes "S01E02 - Pilot", then "Pilot", then "  Pilot". A blank
                        // result leaves only the episode code.
                        val episodeTitle = item.name
                            .removePrefix(seriesTitle(channel))
                            .trim()
                            .replace(Regex("(?i)^S\\d+\\s*E\\d+\\s*[-: ]*"), "")
                            .let { if (it.isBlank()) "" else "  $it" }
                        // The episode code from episodeCode() is always shown, followed by the
                        // cleaned title when there is one, on up to two lines.
                        Text(
                            "${item.episodeCode()}$episodeTitle",
                            modifier = Modifier.padding(horizontal = 12 * scale, vertical = 10 * scale),
                            color = homeInk,
                            fontSize = (16 * scale.value).sp,
                            fontFamily = homeFont,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }
        }
    }
}
