package com.obreza.app

/**
 * Binds one channel to the shared callback, so each row reports its own item.
 */
private class ChannelClickAction(
    private val onChannel: (Channel) -> Unit,
    private val item: Channel,
) : () -> Unit {

    override fun invoke() {
        onChannel(item)
    }
}
