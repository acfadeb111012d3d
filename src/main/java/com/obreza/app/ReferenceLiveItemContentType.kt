package com.obreza.app

internal class ReferenceLiveItemContentType(
    private val items: List<Channel>,
) : (Int) -> Any? {
    // Items carry no content type; the lookup only checks the index.
    override fun invoke(index: Int): Any? {
        // Reading the item throws IndexOutOfBoundsException for an index past the list.
        items[index]
        return null
    }
}
