/*
 * Renders the list item at index as a channel row. The item is cast to Channel, so any other type
 * in items throws.
 */
package com.obreza.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class MobileSearchItemContent(
    private val items: List<Any>,
    private val onChannelSelected: (Channel) -> Unit,
) {

    @Composable
    public operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val channel = items[index] as Channel
        MobileChannelRow(
            channel = channel,
            onClick = remember(onChannelSelected, channel) {
                MobileSearchChannelClick(onChannelSelected, channel)
            })
    }

}
