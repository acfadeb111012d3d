package com.obreza.app

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class ChannelGridItemContent(
    private val items: List<Channel>,
    private val onChannelSelected: (Channel) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val channel = items[index]
        // The click handler is kept across recompositions while the callback and channel stay the same
        val onClick: () -> Unit = remember(onChannelSelected, channel) {
            ChannelCardClickAction(onChannelSelected, channel)
        }
        ChannelCard(channel, onClick)
    }
}
