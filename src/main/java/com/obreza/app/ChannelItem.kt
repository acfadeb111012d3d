/*
 * Draws the channel at an index as a button labelled by ChannelButtonLabel. Clicking it runs a
 * SelectChannelAction built from the client, the channel and both shared selection states.
 */
package com.obreza.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Row of the channel list: one button per channel.
internal class ChannelItem(
    private val items: List<Channel>,
    private val client: PlatformEnrollmentClient,
    private val selectedCatalogId: MutableState<String?>,
    private val selected: MutableState<Channel?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val channel = items[index]
        // Keyed on client and channel, so the action is reused across recompositions until either
        // of them changes.
        val onClick = remember(client, channel) {
            SelectChannelAction(client, channel, selectedCatalogId, selected)
        }
        Button(onClick) {
            ChannelButtonLabel(channel)
        }
    }
}
