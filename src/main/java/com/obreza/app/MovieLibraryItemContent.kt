/*
 * Renders one movie library grid cell: it takes the channel at the index, wraps the callback in a
 * remembered click object, and draws its poster sized from the unit.
 */
package com.obreza.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.times

internal class MovieLibraryItemContent(
    private val items: List<Channel>,
    private val unit: Dp,
    private val selectedIndex: Int,
    private val firstTileFocus: FocusRequester,
    private val onChannel: (Channel) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        val channel = items[i]
        // Keyed on callback and channel, so one handler instance survives recomposition until
        // either changes.
        val onClick = remember(onChannel, channel) { MovieLibraryChannelClick(onChannel, channel) }
        // Only the tile at selectedIndex gets the focus requester; with unit 1.dp the poster is
        // 254.dp tall.
        ReferencePoster(channel, unit, Modifier.fillMaxWidth().height(254f * unit).then(if (i == selectedIndex) Modifier.focusRequester(firstTileFocus) else Modifier), onClick)
    }
}
