/*
 * Turns a list index into the content type that contentType computes for the JSON entry there.
 */
package com.obreza.app

import com.google.gson.JsonElement

internal class EntryContentTypes(
    private val contentType: Function1<JsonElement, Any>,
    private val items: List<JsonElement>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return contentType(items[index])
    }
}
