/*
 * Turns an item-based content-type function into an index-based one by looking up the item at that
 * index in items.
 */
package com.obreza.app

internal class MobileGroupSelectionItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) :
    (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
