/*
 * Renders the poster tile for grid index i, building its size, focus hook and click handler from
 * the channel at that index.
 */
package com.obreza.app

import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

internal class GridPosterContent(
    private val items: List<Channel>,
    private val firstTileFocus: FocusRequester,
    private val onChannelSelected: (Channel) -> Unit,
    private val compact: Boolean
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        val channel = items[i]
        val name = channel.name
        // Falls back to the channel logo when no poster is known
        val tmdbPoster = channel.tmdbPosterPath ?: channel.logoUrl
        val favorite = channel.isFavorite
        val modifier = Modifier.fillMaxWidth()
            .aspectRatio(0.6666667f)
            .then(if (i == 0) Modifier.focusRequester(firstTileFocus) else Modifier)
        // Keyed on callback and channel, the click object survives recomposition and is rebuilt
        // only when either of them changes.
        val onClick = remember(onChannelSelected, channel) {
            ChannelPosterClick(onChannelSelected, channel)
        }
        KalkiPosterTile(name, tmdbPoster, onClick, modifier, false, favorite, compact)
    }
}
