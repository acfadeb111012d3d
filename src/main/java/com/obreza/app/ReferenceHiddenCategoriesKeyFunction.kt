/*
 * Builds each lazy list item key by passing the index and its category to key.
 */
package com.obreza.app

class ReferenceHiddenCategoriesKeyFunction(
    private val key: (Int, ChannelCategory) -> Any,
    private val items: List<ChannelCategory>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
