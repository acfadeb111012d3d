package com.obreza.app

private class SeriesEpisodesItemType(
    private val items: List<Channel>,
) : (Int) -> Any? {
    // All episodes share the default (null) content type.
    override fun invoke(index: Int): Any? {
        // Indexing still fails on an out-of-range index, as key and span do.
        items[index]
        return null
    }
}
