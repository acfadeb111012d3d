package com.obreza.app

class ReferenceChoiceContentTypeFunction(
    private val items: List<String>,
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        // Indexing throws on a bad position. Every item shares the null content type.
        items[p1]
        return null
    }
}
