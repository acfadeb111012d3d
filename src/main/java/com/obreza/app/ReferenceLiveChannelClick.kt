/*
 * Binds one channel to a callback as a no-argument click handler.
 */
package com.obreza.app

internal class ReferenceLiveChannelClick(
    private val onChannel: (Channel) -> Unit,
    private val channel: Channel,
) : () -> Unit {
    override fun invoke() = onChannel(channel)
}
