/*
 * Adapts an item-based content-type function to index lookups over a fixed list.
 */
package com.obreza.app

private class ChannelGridContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
