package com.obreza.app

internal class MobileSearchItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) :
    (Int) -> Any? {

    /**
     * The item's content type passes through as is, null included.
     */
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
