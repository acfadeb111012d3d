package com.obreza.app

class ItemsIndexedContentType(
    private val items: List<Any>,
) : (@ParameterName("index") Int) -> Any? {
    // No content type is given, so every item reports null.
    public override fun invoke(index: Int): Any? {
        // The unused read still fails for an out-of-range index, as key and span do.
        items[index]
        return null
    }
}
