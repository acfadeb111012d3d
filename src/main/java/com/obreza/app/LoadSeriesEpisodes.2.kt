package com.obreza.app

import androidx.compose.runtime.MutableState

internal suspend fun loadSeriesEpisodes(
    playlistCache: PlaylistCache,
    playing: Channel,
    activePlaylistUrlState: MutableState<String>,
    sourceCatalogState: MutableState<List<Channel>>
): List<Channel> {
    val activePlaylistUrl = activePlaylistUrlState.value
    // MAG episodes come from the catalogue-only entry with the same series title. If there is no
    // such entry, the result is empty.
    if (MagSession.isMag(activePlaylistUrl)) {
        val seriesItem = sourceCatalogState.value.firstOrNull { item ->
            seriesTitle(item) == seriesTitle(playing) && item.catalogueOnly
        } ?: return emptyList()

        return MagSession.episodes(seriesItem.streamUrl)
    }

    return playlistCache.seriesEpisodes(activePlaylistUrl, seriesTitle(playing))
}
