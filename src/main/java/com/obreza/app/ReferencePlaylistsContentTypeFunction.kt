/*
 * Checks index against the playlists, then gives every row null content type.
 */
package com.obreza.app

class ReferencePlaylistsContentTypeFunction(
    private val items: List<PlaylistEntity>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
