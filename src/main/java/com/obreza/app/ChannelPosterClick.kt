/*
 * Invoking it passes the stored channel to the selection callback, nothing else.
 */
package com.obreza.app

internal class ChannelPosterClick(
    private val onChannelSelected: (Channel) -> Unit,
    private val channel: Channel
) : () -> Unit {
    override fun invoke() {
        onChannelSelected(channel)
    }
}
