package com.obreza.app

class CategoryRowContentType(
    private val items: List<*>,
) : (Int) -> Any? {
    // All rows share one content type
    override fun invoke(index: Int): Any? {
        // Reading the item fails on an out-of-range index, like the key lookup.
        items[index]
        return null
    }
}
