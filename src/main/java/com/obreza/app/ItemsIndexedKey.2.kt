package com.obreza.app

class ItemsIndexedKey(
    private val key: (Int, @JvmSuppressWildcards Any) -> Any,
    private val items: List<Any>,
) : (@ParameterName("index") Int) -> Any {
    /**
     * The key function gets both the index and the item at that index; an index outside items
     * throws.
     */
    public override fun invoke(index: Int): Any = key.invoke(index, items[index])
}
