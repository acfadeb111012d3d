/*
 * Derives each lazy list key from the index and its playlist via key.
 */
package com.obreza.app

class ReferencePlaylistsKeyFunction(
    private val key: (Int, PlaylistEntity) -> Any,
    private val items: List<PlaylistEntity>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
