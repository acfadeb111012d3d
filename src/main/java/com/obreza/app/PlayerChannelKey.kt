/*
 * Supplies each lazy-list item's key by passing its index and channel to key.
 */
package com.obreza.app

internal class PlayerChannelKey(
    private val key: (Int, Channel) -> Any,
    private val items: List<Channel>,
) : Function1<Int, Any> {
    override fun invoke(i: Int): Any = key(i, items[i])
}
