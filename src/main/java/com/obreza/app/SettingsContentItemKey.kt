/*
 * Returns the wrapped function's key for the item at the given index.
 */
package com.obreza.app

class SettingsContentItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(items.get(index))
    }
}
