/*
 * Turns a key function that needs the item into an index-only lookup by reading items[index].
 */
package com.obreza.app

class CategoryRowKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
