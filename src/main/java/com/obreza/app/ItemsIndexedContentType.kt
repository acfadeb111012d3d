package com.obreza.app

/**
 * A null type for every index lets all tiles share one reuse pool.
 */
internal class ItemsIndexedContentType(
    private val items: List<Any>
) : (Int) -> Any? {
    // Items carry no content type.
    override fun invoke(index: Int): Any? = items[index]?.let { null }
}
