/*
 * Maps every JSON entry to null, ignoring the entry it is given.
 */
package com.obreza.app

import com.google.gson.JsonElement

internal object PlayEntryNullKey : Function1<JsonElement, Nothing?> {
    override fun invoke(item: JsonElement): Nothing? {
        return null
    }
}
