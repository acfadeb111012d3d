/*
 * Loads a series' episodes in two ways. The first fetches on the IO dispatcher and drops episodes
 * in hidden series categories or, under parental control, adult ones. It reports progress and
 * failure through the loading and error holders. The second returns unfiltered episodes for the
 * channel being played and updates no state.
 */
package com.obreza.app

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadSeriesEpisodes(
    selectedSeriesEpisodes: MutableState<List<Channel>>,
    loadingEpisodes: MutableState<Boolean>,
    episodeLoadError: MutableState<String?>,
    playlistCache: PlaylistCache,
    activePlaylistUrl: MutableState<String>,
    selectedSeriesName: MutableState<String?>,
    appSettings: MutableState<AppSettings>
) {
    // Only series shown from catalogue placeholders need their episodes fetched
    if (selectedSeriesEpisodes.value.none { it.catalogueOnly }) return
    // The previous error is cleared before fetching so a retry starts clean, and the finally block
    // resets the loading flag on every exit path.
    loadingEpisodes.value = true
    episodeLoadError.value = null
    try {
        val episodes = withContext(Dispatchers.IO) {
            fetchSeriesEpisodes(playlistCache, activePlaylistUrl, selectedSeriesEpisodes, selectedSeriesName)
        }
            .filter { episode ->
                val settings = appSettings.value
                // Settings are read inside the filter, so it uses the values current when the
                // fetch returns, not when loading began.
                episode.groupTitle !in settings.hiddenCategories(VideoType.SERIES) &&
                    (!settings.parentalControlEnabled || !episode.isAdultContent())
            }
        // An empty result after filtering counts as a failure, so it falls into the generic error
        // below and the catalogue placeholders stay in place.
        if (episodes.isEmpty()) throw IllegalArgumentException("No episodes were found in the saved playlist. Reload the playlist and try again.")
        selectedSeriesEpisodes.value = episodes
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of showing an error message.
        throw error
    } catch (_: Exception) {
        episodeLoadError.value = "Could not load episodes from this device. Reload the playlist and try again."
    } finally {
        loadingEpisodes.value = false
    }
}

/**
 * Finds episodes for the playing channel by its series title, and returns an empty list in a MAG
 * session when no matching catalogue placeholder exists.
 */
internal suspend fun loadSeriesEpisodes(
    playlistCache: PlaylistCache,
    playing: Channel,
    activePlaylistUrlState: MutableState<String>,
    sourceCatalogState: MutableState<List<Channel>>
): List<Channel> {
    val activePlaylistUrl = activePlaylistUrlState.value
    if (MagSession.isMag(activePlaylistUrl)) {
        val seriesItem = sourceCatalogState.value.firstOrNull { item ->
            seriesTitle(item) == seriesTitle(playing) && item.catalogueOnly
        } ?: return emptyList()

        return MagSession.episodes(seriesItem.streamUrl)
    }

    return playlistCache.seriesEpisodes(activePlaylistUrl, seriesTitle(playing))
}
