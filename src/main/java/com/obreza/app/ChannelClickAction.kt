/*
 * On a channel tap, stores the channel's stream URL as the selection and then passes the channel
 * to onChannel.
 */
package com.obreza.app

import androidx.compose.runtime.MutableState

internal class ChannelClickAction(
    private val channel: Channel,
    private val onChannel: (Channel) -> Unit,
    private val selectedUrlState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        selectedUrlState.value = channel.streamUrl
        onChannel(channel)
    }
}
