/*
 * Checks index against items, then gives every option null content type.
 */
package com.obreza.app

class ReferenceChoiceContentTypeFunction(
    private val items: List<String>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
