/*
 * Returns the wrapped function's key for the menu section at an index.
 */
package com.obreza.app

class SettingsMenuSectionKey(
    private val key: (Any) -> Any,
    private val items: List<SettingsMenuSectionData>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(items.get(index))
    }
}
