package com.obreza.app

/**
 * Turns a list position into the caller's key for that item.
 */
class ReferenceChoiceKeyFunction(
    private val key: (Int, String) -> Any,
    private val items: List<String>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        // Throws when index is outside items, like any List index.
        return key(index, items[index])
    }
}
