/*
 * Acts as a click handler that, when the client allows playback, marks a catalog entry as selected
 * and turns its JSON fields into a Channel.
 */
package com.obreza.app

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

class SelectCatalogEntry(
    private val client: PlatformEnrollmentClient,
    private val entry: JsonObject,
    private val selectedCatalogId: MutableState<String?>,
    private val selected: MutableState<Channel?>,
) : () -> Unit {
    override fun invoke() {
        // When playback is not allowed, both selections stay unchanged.
        if (!client.mayPlay()) return
        selectedCatalogId.value = entry["id"].asString
        // contentType must match a VideoType constant name exactly, or valueOf throws.
        selected.value = Channel(entry["title"].asString, null, entry["streamUrl"].asString, entry["category"].asString, videoType = VideoType.valueOf(entry["contentType"].asString))
    }
}
