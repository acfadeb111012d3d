/*
 * Chooses where a selected series' episodes come from, based on whether the active playlist URL is
 * a MAG session.
 */
package com.obreza.app

import androidx.compose.runtime.MutableState

internal suspend fun fetchSeriesEpisodes(
    playlistCache: PlaylistCache,
    activePlaylistUrl: MutableState<String>,
    selectedSeriesEpisodes: MutableState<List<Channel>>,
    selectedSeriesName: MutableState<String?>
) = if (MagSession.isMag(activePlaylistUrl.value)) {
    // The episode list must not be empty, because first() throws otherwise; the first item's
    // stream URL identifies the series to MAG.
    MagSession.episodes(selectedSeriesEpisodes.value.first().streamUrl)
} else {
    playlistCache.seriesEpisodes(activePlaylistUrl.value, selectedSeriesName.value.orEmpty())
}
