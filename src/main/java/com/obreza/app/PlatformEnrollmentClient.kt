package com.obreza.app

import com.google.gson.Gson
import com.google.gson.JsonElement

internal fun canonicalPayload(value: JsonElement): String = when {
    // Keys are sorted and JSON-escaped, and array order is kept, so equal content gives the same
    // string.
    value.isJsonObject -> value.asJsonObject.entrySet().sortedBy { it.key }.joinToString(",", "{", "}") {
        "${Gson().toJson(it.key)}:${canonicalPayload(it.value)}"
    }
    value.isJsonArray -> value.asJsonArray.joinToString(",", "[", "]") { canonicalPayload(it) }
    else -> value.toString()
}
