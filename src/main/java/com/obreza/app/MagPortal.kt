package com.obreza.app

import com.google.gson.JsonElement
import com.google.gson.JsonObject

internal fun jsonObjectOrNull(element: JsonElement?): JsonObject? = element?.takeIf { it.isJsonObject }?.asJsonObject

// Missing, JSON null or unreadable values fall back to the given default.
internal fun JsonObject.string(key: String, fallback: String = ""): String =
    runCatching { get(key)?.takeUnless { it.isJsonNull }?.asString }
        .getOrNull() ?: fallback

/**
 * Numeric text is parsed directly, and "true" counts as 1. Anything else, including "false", gives
 * the fallback.
 */
internal fun JsonObject.int(key: String, fallback: Int = 0): Int =
    string(key).toIntOrNull() ?: if (string(key) == "true") 1 else fallback

// Accepts either a bare array or an object wrapping the array in "data".
internal fun rows(e: JsonElement?): List<JsonObject> =
    (when {
        e == null -> null
        e.isJsonArray -> e.asJsonArray
        e.isJsonObject -> e.asJsonObject["data"]?.takeIf { it.isJsonArray }?.asJsonArray
        else -> null
    } ?: return emptyList()).mapNotNull { jsonObjectOrNull(it) }

// Keeps at most perCategory entries for each (type, category) pair, in original order.
fun magCatalogPreview(entries: List<MagEntry>, perCategory: Int = 20): List<MagEntry> {
    val counts = HashMap<Pair<Any?, Any?>, Int>()
    return entries.mapNotNull { entry ->
        val key = entry.type to entry.category
        val count = counts[key] ?: 0
        // The count rises only when an entry is kept, so the first perCategory entries of each
        // pair survive.
        if (count >= perCategory) null else entry.also { counts[key] = count + 1 }
    }
}
