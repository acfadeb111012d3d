/*
 * Returns the wrapped function's nullable content type for the item at an index.
 */
package com.obreza.app

class SettingsContentItemType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items.get(index))
    }
}
