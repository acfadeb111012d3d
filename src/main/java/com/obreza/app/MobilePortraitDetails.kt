/*
 * Shows a portrait-phone detail screen for a movie or a series; passing an episode list selects
 * series mode. One lazy column stacks the poster and metadata row, the action buttons and the
 * overview. In series mode it also adds an optional banner, a season picker and the selected
 * season's episodes. Episodes are grouped into seasons once per list. The chosen season number is
 * saved per title, and play and favorite actions go to the caller's callbacks.
 */
package com.obreza.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

@Composable
fun MobilePortraitDetails(
    channel: Channel?,
    title: String,
    list: List<Channel>? = null,
    onPlay: (Channel) -> Unit,
    onFavorite: (Channel) -> Unit,
    onBack: () -> Unit,
    showBanner: Boolean = false
) {
    // Regrouped only when the list instance changes; a null list yields no seasons rather than
    // failing.
    val seasons = remember(list) { list.orEmpty().toSeriesSeasons() }
    // Keyed on title, so opening another title starts over at its first season number, or at 1
    // when there are no seasons.
    var selectedSeason by rememberSaveable(title) { mutableIntStateOf(seasons.firstOrNull()?.number ?: 1) }
    Column(Modifier.fillMaxSize().background(Color(0xFF090D12))) {
        // A null list is what marks the screen as a movie.
        KalkiScreenHeader(if (list == null) "MOVIES" else "SERIES", onBack, compact = true)
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(18.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    // Falls back to the logo URL when there is no poster path.
                    AsyncImage(channel?.tmdbPosterPath ?: channel?.logoUrl, title, modifier = Modifier.width(118.dp).aspectRatio(2f / 3f).clip(RoundedCornerShape(14.dp)).background(Color(0xFF242A2E)), contentScale = ContentScale.Fit)
                    Column(Modifier.weight(1f)) {
                        Text(title, color = homeInk, fontSize = 22.sp, fontWeight = FontWeight.SemiBold, fontFamily = homeFont)
                        Spacer(Modifier.height(10.dp))
                        // Null parts are dropped before joining, e.g. year "2019" with 8 episodes
                        // gives "2019 · 8 episodes"; a movie shows its group title instead of a
                        // count.
                        Text(listOfNotNull(channel?.releaseYear, list?.let { "${it.size} episodes" } ?: channel?.groupTitle).joinToString(" · "), color = homeIcon, fontSize = 13.sp, fontFamily = homeFont)
                    }
                }
            }
            // Both action buttons need a channel, so neither appears when it is null.
            channel?.let { selected ->
                item {
                    // Only movies get a direct play button; series play from the episode rows.
                    if (list == null) KalkiPillButton("Watch now", { onPlay(selected) }, Modifier.fillMaxWidth().heightIn(min = 48.dp))
                    Spacer(Modifier.height(8.dp))
                    // The flag is flipped on the channel before the callback runs, so onFavorite
                    // receives the new value.
                    KalkiPillButton(if (selected.isFavorite) "Remove favorite" else "Add favorite", { selected.isFavorite = !selected.isFavorite; onFavorite(selected) }, Modifier.fillMaxWidth().heightIn(min = 48.dp))
                }
            }
            item {
                Text("Overview", color = homeInk, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, fontFamily = homeFont)
                Spacer(Modifier.height(8.dp))
                // Series prefer the provider's series overview, then the TMDB overview; when
                // neither is usable, a fixed notice is shown.
                Text(
                    (if (list != null) metadataText(channel?.providerSeriesOverview) else null) ?: metadataText(channel?.tmdbOverview) ?: "The provider has not supplied a description for this title.",
                    color = homeIcon,
                    fontSize = 14.sp,
                    fontFamily = homeFont,
                    lineHeight = 21.sp
                )
            }
            if (list != null) {
                if (showBanner) {
                    item { SeriesMediaBanner() }
                }
                item {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Season numbers serve as lazy item keys, so they must be unique.
                        items(seasons.size, key = { seasons[it].number }) { index ->
                            val season = seasons[index]
                            // A trailing tick marks the season whose episodes are listed below.
                            KalkiPillButton("Season ${season.number}" + if (selectedSeason == season.number) " ✓" else "", { selectedSeason = season.number }, Modifier.heightIn(min = 48.dp))
                        }
                    }
                }
                // A saved season number that matches no current season shows an empty episode
                // list.
                val episodes = seasons.firstOrNull { it.number == selectedSeason }?.episodes.orEmpty()
                // Episode ids are item keys and must be unique within a season.
                items(episodes.size, key = { episodes[it].id }) { index ->
                    val episode = episodes[index]
                    KalkiFocusSurface(onClick = { onPlay(episode) }, modifier = Modifier.fillMaxWidth().heightIn(min = 72.dp), shape = RoundedCornerShape(12.dp), containerColor = Color(0xFF24292D), focusedContainerColor = Color(0xFF454F55)) {
                        Column(Modifier.padding(14.dp)) {
                            Text(episode.episodeCode(), color = homeInk, fontWeight = FontWeight.SemiBold, fontFamily = homeFont)
                            Text(episode.name, color = homeIcon, fontSize = 13.sp, fontFamily = homeFont)
                        }
                    }
                }
            }
        }
    }
}
