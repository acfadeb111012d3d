/*
 * Adapts a per-item key function to an index lookup over the categories.
 */
package com.obreza.app

class SettingsContentCategoryKey(
    private val key: (Any) -> Any,
    private val items: List<ChannelCategory>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(items.get(index))
    }
}
