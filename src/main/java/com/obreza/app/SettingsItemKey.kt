/*
 * Turns a SettingsTab key function into an index lookup over tabs.
 */
package com.obreza.app

internal class SettingsItemKey(
    private val key: (SettingsTab) -> Any,
    private val items: List<SettingsTab>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
