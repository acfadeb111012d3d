/*
 * Binds one channel to the selection callback, forwarding it when invoked.
 */
package com.obreza.app

internal class ChannelGridTileClick(
    private val onChannelSelected: (Channel) -> Unit,
    private val channel: Channel
) : () -> Unit {
    override fun invoke() {
        onChannelSelected(channel)
    }
}
