/*
 * Draws the entry at an index as its title, then its description unless that is blank. A play
 * button follows when mayPlay is true and the entry's canPlay is set; clicking it runs
 * SelectCatalogEntry with the client, the entry and both selection states.
 */
package com.obreza.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.google.gson.JsonElement

// Row of the playable entry list; the play button shows only when playing is allowed.
internal class PlayEntryItem(
    private val items: List<JsonElement>,
    private val client: PlatformEnrollmentClient,
    private val mayPlay: MutableState<Boolean>,
    private val selectedCatalogId: MutableState<String?>,
    private val selected: MutableState<Channel?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val entry = items[index].asJsonObject
        Text(entry.get("title").asString, style = MaterialTheme.typography.titleSmall)
        // A description made only of whitespace counts as blank and is not shown.
        if (!entry.get("description").asString.isBlank()) {
            Text(entry.get("description").asString)
        }
        if (mayPlay.value && entry.get("canPlay").asBoolean) {
            // Keyed on client and entry, so the action is reused across recompositions until
            // either of them changes.
            val onClick = remember(client, entry) {
                SelectCatalogEntry(client, entry, selectedCatalogId, selected)
            }
            Button(onClick) {
                Text(
                    "Play " + entry.get("title").asString,
                )
            }
        }
    }
}
