/*
 * Runs an hourly background reload loop for the active playlist. It exits at once if there is no
 * URL or no positive refresh interval. Otherwise, each hour it asks the preferences whether a
 * refresh is due and, if no load is running, calls loadPlaylist as a background, non-forced load,
 * passing all the shared UI state through.
 */
package com.obreza.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal suspend fun scheduledPlaylistRefresh(
    appPreferences: AppPreferences,
    appSettingsState: MutableState<AppSettings>,
    activePlaylistUrlState: MutableState<String>,
    isLoadingPlaylistState: MutableState<Boolean>,
    authorizationLease: AuthorizationLease,
    activity: MainActivity,
    playlistCache: PlaylistCache,
    coroutineScope: CoroutineScope,
    accountSignedOutState: MutableState<Boolean>,
    authErrorState: MutableState<String?>,
    loadingPlaylistUrlState: MutableState<String?>,
    playlistLoadGenerationState: MutableIntState,
    isBackgroundLoadState: MutableState<Boolean>,
    libraryProgressState: MutableState<LibraryLoadProgress?>,
    playlistLoadErrorState: MutableState<String?>,
    database: AppDatabase,
    screenStack: SnapshotStateList<String>,
    sourceCatalogState: MutableState<List<Channel>>,
    selectedCategoryState: MutableState<ChannelCategory?>,
    parsedDataState: MutableState<Map<VideoType, List<ChannelCategory>>>,
    selectedVideoTypeState: MutableState<VideoType>,
    allChannelsState: MutableState<List<Channel>>,
    providerDataState: MutableState<ProviderSyncData?>
) {
    // The interval is read only once, as an on/off gate; later interval changes don't reopen or
    // close this loop.
    val refreshInterval = appSettingsState.value.playlistRefresh.intervalMs

    // For example, intervalMs = 0 or null returns immediately, so nothing is scheduled.
    if (
        activePlaylistUrlState.value.isBlank() ||
        refreshInterval == null ||
        refreshInterval <= 0L
    ) {
        return
    }

    // The first due check comes one hour after start, so a fresh launch never refreshes from here
    // straight away.
    delay(60 * 60 * 1000L)

    while (true) {
        // A load that is already running blocks this tick. shouldRefreshPlaylist reads the current
        // playlistRefresh settings on every pass, so it decides whether the interval has elapsed.
        if (
            !isLoadingPlaylistState.value &&
            appPreferences.shouldRefreshPlaylist(
                appSettingsState.value.playlistRefresh
            )
        ) {
            // The URL is read from the state on each call, so a playlist switched after this loop
            // started is the one refreshed.
            loadPlaylist(
                authorizationLease = authorizationLease,
                activity = activity,
                playlistCache = playlistCache,
                coroutineScope = coroutineScope,
                accountSignedOut = accountSignedOutState,
                authError = authErrorState,
                isLoadingPlaylist = isLoadingPlaylistState,
                loadingPlaylistUrl = loadingPlaylistUrlState,
                playlistLoadGeneration = playlistLoadGenerationState,
                isBackgroundLoad = isBackgroundLoadState,
                libraryProgress = libraryProgressState,
                playlistLoadError = playlistLoadErrorState,
                database = database,
                screenStack = screenStack,
                sourceCatalog = sourceCatalogState,
                selectedCategory = selectedCategoryState,
                parsedData = parsedDataState,
                selectedVideoType = selectedVideoTypeState,
                activePlaylistUrl = activePlaylistUrlState,
                appPreferences = appPreferences,
                appSettings = appSettingsState,
                allChannels = allChannelsState,
                providerData = providerDataState,
                url = activePlaylistUrlState.value,
                label = "Scheduled Playlist Refresh",
                isBackground = true,
                forceRefresh = false
            )
        }

        // Because checks are hourly, a due refresh can start up to an hour late.
        delay(60 * 60 * 1000L)
    }
}
