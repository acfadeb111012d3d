package com.obreza.app

class GridCategoryContentType(
    private val items: List<*>,
) : (Int) -> Any? {
    // All cells share one content type
    override fun invoke(index: Int): Any? {
        // Reading the item fails on an out-of-range index, like the key lookup.
        items[index]
        return null
    }
}
