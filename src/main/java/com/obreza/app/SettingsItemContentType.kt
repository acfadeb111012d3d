/*
 * Turns a SettingsTab content-type function into an index lookup over the tab list.
 */
package com.obreza.app

internal class SettingsItemContentType(
    private val contentType: (SettingsTab) -> Any?,
    private val items: List<SettingsTab>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
