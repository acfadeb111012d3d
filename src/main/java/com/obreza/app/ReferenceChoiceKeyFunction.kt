package com.obreza.app

/**
 * Turns a list position into the caller's key for that item.
 */
class ReferenceChoiceKeyFunction(
    private val key: (Int, String) -> Any,
    private val items: List<String>,
) : Function1<Int, Any> {
    override fun invoke(p1: Int): Any {
        // Throws when p1 is outside items, like any List index.
        return key(p1, items[p1])
    }
}
