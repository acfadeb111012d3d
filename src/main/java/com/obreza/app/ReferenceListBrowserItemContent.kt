/*
 * Renders one grid cell of a channel list as a poster. invoke looks up the channel by index, picks
 * a poster scale from the orientation, and binds the shared focus requester and selected-URL state
 * to that poster.
 */
package com.obreza.app

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

private class ReferenceListBrowserItemContent(
    private val items: List<Channel>,
    private val type: VideoType,
    private val portrait: Boolean,
    private val u: Dp,
    private val focusedIndex: Int,
    private val contentFocus: FocusRequester,
    private val selectedUrl: MutableState<String?>,
    private val onChannel: (Channel) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyGridItemScope, index: Int) {
            // The index must lie within items, or the lookup throws.
            val channel = items[index]
            // Portrait entries use a fixed 1 dp scale; otherwise the scale is u.
            val entryW: Dp = if (portrait) 1.0.dp else u
            // On click, the stream URL is stored before onChannel runs, so the callback already
            // sees the new selection.
            ListPoster(
                channel = channel,
                index = index,
                type = type,
                scale = entryW,
                // Only the entry at the focused index is bound to the content focus requester.
                modifier = Modifier.then(if (index == focusedIndex) Modifier.focusRequester(contentFocus) else Modifier),
                onClick = { selectedUrl.value = channel.streamUrl; onChannel(channel) },
            )
        }
}
