/*
 * Renders one channel row of the player's channel drawer as lazy-list item content. A row counts
 * as playing when its streamUrl equals that of playing. That one test drives the row's container
 * colour, its selected semantics and the card's playing flag together. The row at index current
 * also carries both initialFocus and channelFocus. Clicks pass the row's channel to onChannel, and
 * key events go to FocusOnLeftKeyHandler with categoryFocus.
 */
package com.obreza.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp

internal class PlayerChannelItem(
    private val items: List<Channel>,
    private val onChannel: (Channel) -> Unit,
    private val playing: Channel,
    private val current: Int,
    private val initialFocus: FocusRequester,
    private val channelFocus: FocusRequester,
    private val categoryFocus: FocusRequester,
    private val itemDp: Dp,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        // Throws if i is outside items, so the list's item count must match items.
        val channel = items[i]
        // The corner radius scales with itemDp, so 2.dp gives 12.dp corners.
        KalkiFocusSurface(
            onClick = remember(onChannel, channel) { { onChannel(channel) } },
            modifier =
                Modifier
                    .fillMaxWidth()
                    .semantics(
                        properties = remember(channel, playing) {
                            // Matching is by streamUrl, so two entries that share a URL are both
                            // marked selected.
                            ChannelSemanticsAction(channel, playing)
                        },
                    )
                    .then(
                        if (i == current) {
                            // Both requesters point at the same row, so requesting either one
                            // focuses the channel at current; every other row carries neither.
                            Modifier
                                .focusRequester(initialFocus)
                                .focusRequester(channelFocus)
                        } else {
                            Modifier
                        },
                    )
                    .onPreviewKeyEvent(
                        remember(scope, categoryFocus) {
                            FocusOnLeftKeyHandler(scope, categoryFocus)
                        },
                    ),
            shape = RoundedCornerShape(itemDp * 6f),
            focusScale = 1f,
            containerColor = if (channel.streamUrl == playing.streamUrl) Color(0xFF405055) else Color.Transparent,
            focusedContainerColor = Color(0x667D8A89),
            borderColor = Color.Transparent,
        ) { ChannelCardContent(channel, false, channel.streamUrl == playing.streamUrl) }
    }
}

/** Marks the playing channel's row as selected. */
internal class ChannelSemanticsAction(private val channel: Channel, private val playing: Channel) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        receiver.selected = channel.streamUrl == playing.streamUrl
    }
}
