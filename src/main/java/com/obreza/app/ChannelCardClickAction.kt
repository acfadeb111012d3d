/*
 * Wraps a channel and a selection callback into a no-argument click action.
 */
package com.obreza.app

internal class ChannelCardClickAction(
    private val onChannelSelected: (Channel) -> Unit,
    private val channel: Channel
) : () -> Unit {
    override fun invoke() {
        onChannelSelected(channel)
    }
}
