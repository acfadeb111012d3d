/*
 * Turns an index-only key lookup into one that also receives the item at that index.
 */
package com.obreza.app

internal class ReferenceGridKey(
    private val key: (Int, SettingsMenuItem) -> Any?,
    private val items: List<SettingsMenuItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
