package com.obreza.app

private class ItemContentTypeFunction<T>(
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The lookup still throws for an out-of-range index, though its value is dropped.
        items[index]
        return null  // Tüm itemlar aynı content type'a sahip
    }
}
