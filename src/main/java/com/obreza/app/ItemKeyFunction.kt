/*
 * Adapts an index-only key lookup to a key lambda taking index and item.
 */
package com.obreza.app

private class ItemKeyFunction<T>(
    private val items: List<T>,
    private val key: (index: Int, item: T) -> Any,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
