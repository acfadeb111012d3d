/*
 * Renders one row of a lazy list as a channel tile, taking its name, logo and favorite flag from
 * the channel at index i.
 */
package com.obreza.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp

internal class ListTileContent(
    private val items: List<Channel>,
    private val compact: Boolean,
    private val firstTileFocus: FocusRequester,
    private val onChannelSelected: (Channel) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val channel = items[i]
        val name = channel.name
        val logoUrl = channel.logoUrl
        val favorite = channel.isFavorite
        // Rows fill the width at a fixed height: 48 dp when compact, otherwise 60 dp.
        val modifier = Modifier.fillMaxWidth().height(if (compact) 48.dp else 60.dp).then(
            if (i == 0) Modifier.focusRequester(firstTileFocus) else Modifier
        )
        // Remembered per callback and channel, so recomposition reuses the click object.
        val onClick = remember(onChannelSelected, channel) {
            ChannelTileClick(onChannelSelected, channel)
        }
        KalkiChannelTile(name, logoUrl, onClick, modifier, favorite, compact)
    }
}
