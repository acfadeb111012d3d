/*
 * Returns a null content type for each list index.
 */
package com.obreza.app

internal class ListTileContentType(
    private val items: List<Channel>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
