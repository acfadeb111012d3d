package com.obreza.app

internal class PlayerChannelContentType(
    private val items: List<Channel>,
) : Function1<Int, Any?> {
    // Items carry no content type; only the bounds-checked lookup remains.
    override fun invoke(i: Int): Any? {
        items[i]
        // Null gives every row the same content type, so all rows share one reuse pool.
        return null
    }
}
