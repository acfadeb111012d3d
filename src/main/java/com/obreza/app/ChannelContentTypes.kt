/*
 * Turns a list index into the content type that contentType computes for the channel there.
 */
package com.obreza.app

internal class ChannelContentTypes(
    private val contentType: Function1<Channel, Any>,
    private val items: List<Channel>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return contentType(items[index])
    }
}
