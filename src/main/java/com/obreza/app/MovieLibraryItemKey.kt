/*
 * Adapts a channel key function to the index-only key lookup.
 */
package com.obreza.app

internal class MovieLibraryItemKey(
    private val key: (Int, Channel) -> Any,
    private val items: List<Channel>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
