package com.obreza.app

import androidx.compose.runtime.MutableLongState

/**
 * A carousel card's click: notes the time of the interaction, then reports the card's channel.
 */
internal class ChannelClick(
    private val onChannelSelected: (Channel) -> Unit,
    private val channel: Channel,
    private val lastInteractionAt: MutableLongState,
) : () -> Unit {
    override fun invoke() {
        lastInteractionAt.longValue = System.currentTimeMillis()
        onChannelSelected(channel)
    }
}
