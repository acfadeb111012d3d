/*
 * Maps every channel to null, ignoring the channel it is given.
 */
package com.obreza.app

internal object ChannelNullKey : Function1<Channel, Nothing?> {
    override fun invoke(item: Channel): Nothing? {
        return null
    }
}
