/*
 * Renders a logo channel tile for grid index i, deriving its shape, initial focus target and click
 * handler from that channel.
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

internal class GridTileContent(
    private val items: List<Channel>,
    private val compact: Boolean,
    private val firstTileFocus: FocusRequester,
    private val onChannelSelected: (Channel) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        val channel = items[i]
        val name = channel.name
        val logoUrl = channel.logoUrl
        val favorite = channel.isFavorite
        // Width-to-height ratio is 2.6 when compact and 2.3 otherwise, so a 260-pixel-wide tile is
        // 100 or about 113 pixels tall.
        val modifier = Modifier.fillMaxWidth().aspectRatio(if (compact) 2.6f else 2.3f).then(
            if (i == 0) Modifier.focusRequester(firstTileFocus) else Modifier
        )
        // The click object is cached per callback and channel across recompositions.
        val onClick = remember(onChannelSelected, channel) {
            ChannelGridTileClick(onChannelSelected, channel)
        }
        KalkiChannelTile(name, logoUrl, onClick, modifier, favorite, compact)
    }
}
