/*
 * Adapts an (index, item) key function to the index-only lookup over items.
 */
package com.obreza.app

internal class ItemsIndexedKey(
    private val key: (index: Int, item: Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
