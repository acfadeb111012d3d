/*
 * Zero-argument callback that hands its fixed channel to onChannelSelected.
 */
package com.obreza.app

internal class ChannelTileClick(
    private val onChannelSelected: (Channel) -> Unit,
    private val channel: Channel
) : () -> Unit {
    override fun invoke() {
        onChannelSelected(channel)
    }
}
