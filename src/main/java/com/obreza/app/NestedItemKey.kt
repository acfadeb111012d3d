/*
 * Turns an item key function into an index lookup over items.
 */
package com.obreza.app

private class NestedItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
