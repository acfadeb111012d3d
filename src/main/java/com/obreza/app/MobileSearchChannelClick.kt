/*
 * Binds one channel to the selection callback, so a no-argument click reports that channel.
 */
package com.obreza.app

internal class MobileSearchChannelClick(
    private val onChannelSelected: (Channel) -> Unit,
    private val channel: Channel
) : Function0<Unit> {
    override fun invoke() {
        onChannelSelected(channel)
    }
}
