package com.obreza.app

/**
 * Maps a list index to the key of the item there.
 */
internal class MobileSearchItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) :
    (Int) -> Any {

    override fun invoke(p1: Int): Any {
        return key(items[p1])
    }
}
