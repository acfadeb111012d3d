/*
 * Draws one episode cell of a lazy grid as a 16:9 KalkiPosterTile. The label comes from
 * episodeLabel, the image from tmdbPosterPath with logoUrl as fallback, and a callback passes the
 * episode to onEpisodeSelected.
 */
package com.obreza.app

import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

@Composable
internal fun LazyGridItemScope.EpisodeGridItem(
    index: Int,
    items: List<Channel>,
    seriesName: String,
    firstFocus: FocusRequester,
    onEpisodeSelected: (Channel) -> Unit,
    compact: Boolean,
) {
    // index must be a valid position in items, or this lookup throws.
    val episode = items[index]
    // Only the tile at index 0 gets firstFocus, so requesting that FocusRequester moves focus to
    // the first episode.
    KalkiPosterTile(
        episodeLabel(episode, seriesName),
        episode.tmdbPosterPath ?: episode.logoUrl,
        { onEpisodeSelected(episode) },
        Modifier
            .fillMaxWidth()
            .aspectRatio(16f / 9f)
            .then(if (index == 0) Modifier.focusRequester(firstFocus) else Modifier),
        true,
        compact = compact,
    )
}
