/*
 * Adapts a channel key function to the index-only key lookup.
 */
package com.obreza.app

internal class ReferenceLiveItemKey(
    private val key: (Int, Channel) -> Any,
    private val items: List<Channel>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
