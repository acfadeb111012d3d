/*
 * Looks up the stored item at an index and returns its content type.
 */
package com.obreza.app

private class ChannelItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
