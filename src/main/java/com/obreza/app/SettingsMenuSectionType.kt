/*
 * Returns the wrapped function's content type, possibly null, for the menu section at an index.
 */
package com.obreza.app

class SettingsMenuSectionType(
    private val contentType: (Any) -> Any?,
    private val items: List<SettingsMenuSectionData>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items.get(index))
    }
}
