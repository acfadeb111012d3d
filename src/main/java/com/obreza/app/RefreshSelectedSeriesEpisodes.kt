/*
 * Reloads the selected series' episode list on the IO dispatcher. It skips the lookup when the
 * list already holds the selected stream, and keeps the old list when the result is empty.
 */
package com.obreza.app

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshSelectedSeriesEpisodes(
    selectedChannelState: MutableState<Channel?>,
    selectedSeriesEpisodesState: MutableState<List<Channel>>,
    playlistCache: PlaylistCache,
    activePlaylistUrlState: MutableState<String>,
    sourceCatalogState: MutableState<List<Channel>>
) {
    // Requires a selected channel; a null value throws here before any check runs.
    val selected = selectedChannelState.value!!
    if (selected.videoType != VideoType.SERIES) return

    val currentEpisodes = selectedSeriesEpisodesState.value
    // Skips the reload when a playable, non-catalogue entry already matches the selection's stream
    // URL.
    if (currentEpisodes.any { !it.catalogueOnly && it.streamUrl == selected.streamUrl }) return

    try {
        val episodes = withContext(Dispatchers.IO) {
            loadSeriesEpisodes(
                playlistCache = playlistCache,
                playing = selected,
                activePlaylistUrlState = activePlaylistUrlState,
                sourceCatalogState = sourceCatalogState
            )
        }
        if (episodes.isNotEmpty()) {
            selectedSeriesEpisodesState.value = episodes
        }
    } catch (error: CancellationException) {
        // Rethrows cancellation so the caller's coroutine still stops, rather than the generic
        // catch below swallowing it.
        throw error
    } catch (error: Exception) {
        // A failed lookup keeps the current episode list.
    }
}
