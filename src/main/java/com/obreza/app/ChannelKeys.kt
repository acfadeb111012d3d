/*
 * Turns a list index into the key that key computes for that channel.
 */
package com.obreza.app

internal class ChannelKeys(
    private val key: Function1<Channel, Any>,
    private val items: List<Channel>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
