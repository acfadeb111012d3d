/*
 * Gives every channel index a null content type; out-of-range indices throw.
 */
package com.obreza.app

private class DefaultContentType(
    private val items: List<Channel>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
