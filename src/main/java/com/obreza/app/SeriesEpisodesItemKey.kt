/*
 * Turns an (index, item) key function into an index-only one by looking the item up in items.
 */
package com.obreza.app

private class SeriesEpisodesItemKey(
    private val key: (index: Int, item: Channel) -> Any,
    private val items: List<Channel>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
