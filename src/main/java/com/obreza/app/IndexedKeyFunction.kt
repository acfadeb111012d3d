/*
 * Turns an index into a list key by passing it and its channel to key.
 */
package com.obreza.app

private class IndexedKeyFunction(
    private val key: (Int, Channel) -> Any,
    private val items: List<Channel>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
