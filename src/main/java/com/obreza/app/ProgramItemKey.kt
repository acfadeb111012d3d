/*
 * Adapts a key function of index and item into an index-only key lookup.
 */
package com.obreza.app

class ProgramItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
