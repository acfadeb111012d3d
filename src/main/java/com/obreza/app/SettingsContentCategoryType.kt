/*
 * Turns an index into the wrapped function's content type for that category.
 */
package com.obreza.app

class SettingsContentCategoryType(
    private val contentType: (Any) -> Any?,
    private val items: List<ChannelCategory>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items.get(index))
    }
}
