package com.obreza.app

internal class MovieLibraryItemContentType(
    private val items: List<Channel>,
) : (Int) -> Any? {
    // Items carry no content type; the lookup only checks the index.
    override fun invoke(i: Int): Any? {
        // Reading the item throws IndexOutOfBoundsException for an index past the list.
        items[i]
        return null
    }
}
