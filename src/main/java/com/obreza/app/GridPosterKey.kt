/*
 * Adapts an index-only key lookup to a key function that also takes the channel.
 */
package com.obreza.app

internal class GridPosterKey(
    private val key: (Int, Channel) -> Any,
    private val items: List<Channel>
) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        return key(i, items[i])
    }
}
