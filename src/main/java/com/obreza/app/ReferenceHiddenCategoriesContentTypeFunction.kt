/*
 * Checks index against the category list, then returns null content type.
 */
package com.obreza.app

class ReferenceHiddenCategoriesContentTypeFunction(
    private val items: List<ChannelCategory>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
