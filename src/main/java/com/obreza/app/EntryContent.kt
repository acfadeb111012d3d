/*
 * Draws the entry at an index as its title in the small title style, followed by its body.
 */
package com.obreza.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.google.gson.JsonElement

// Row of the entry list: title and body text.
internal class EntryContent(
    private val items: List<JsonElement>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Throws if the element is not a JSON object or lacks a title or a body.
        val entry = items[index].asJsonObject
        Text(entry.get("title").asString, style = MaterialTheme.typography.titleSmall)
        Text(entry.get("body").asString)
    }
}
