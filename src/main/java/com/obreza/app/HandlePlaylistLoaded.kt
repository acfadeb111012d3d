/*
 * Completes a playlist load once the whole list is parsed. Results from an older generation or
 * under a lease that does not permit offline use are dropped. Otherwise it replaces the source
 * catalog, rebuilds the provider catalog, records a LIBRARY_READY diagnostic, maps the selected
 * category by name and clears the loading flag. A download updates the refresh time, and a
 * foreground load that never applied a partial batch goes to the dashboard. A library opened from
 * cache that is due for refresh starts a background loadPlaylist call using the same state
 * holders.
 */
package com.obreza.app

import android.os.SystemClock
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

internal suspend fun handlePlaylistLoaded(
    generation: Int,
    authorizationLease: AuthorizationLease,
    parsed: List<Channel>,
    urlType: String,
    startTs: Long,
    loadedFromCache: Ref.BooleanRef,
    effectiveUrl: String,
    prefs: AppPreferences,
    isBackground: Boolean,
    partialApplied: Ref.BooleanRef,
    screenStack: SnapshotStateList<String>,
    playlistLoadGeneration: MutableIntState,
    allParsedEntries: MutableState<List<Channel>>,
    actualPlaylistUrl: MutableState<String>,
    selectedCat: MutableState<ChannelCategory?>,
    parsedPlaylistData: MutableState<Map<VideoType, List<ChannelCategory>>>,
    selectedVideoType: MutableState<VideoType>,
    isLoading: MutableState<Boolean>,
    appSettings: MutableState<AppSettings>,
    activity: MainActivity,
    cache: PlaylistCache,
    scope: CoroutineScope,
    providerSyncData: MutableState<ProviderSyncData?>,
    allChannels: MutableState<List<Channel>>,
    playlistAuthRequired: MutableState<Boolean>,
    authError: MutableState<String?>,
    loadingPlaylistUrl: MutableState<String?>,
    isBackgroundLoad: MutableState<Boolean>,
    libraryLoadProgress: MutableState<LibraryLoadProgress?>,
    playlistLoadError: MutableState<String?>,
    db: AppDatabase
) {
    if (generation != MainActivity.currentLoadGeneration(playlistLoadGeneration)) return
    if (!authorizationLease.permitsOffline()) return

    MainActivity.setSourceCatalog(allParsedEntries, parsed)
    MainActivity.rebuildProviderCatalog(providerSyncData, allParsedEntries, allChannels, parsedPlaylistData)
    val loadedItems = parsed.size
    // startTs must come from SystemClock.elapsedRealtime, because the duration is measured on that
    // clock. For example, a start of 10000 and a current time of 12500 give a durationMs of 2500.
    val loadTimeMs = SystemClock.elapsedRealtime() - startTs
    // loadedFromCache is a shared ref set by the caller. It is read here for the diagnostic label
    // and again below to decide the refresh bookkeeping.
    val outcome = if (loadedFromCache.element) "cache" else "download"
    AppDiagnostics.record(
        "LIBRARY_READY",
        "info",
        "Library opened",
        details = mapOf("sourceType" to urlType, "items" to loadedItems.toString(), "durationMs" to loadTimeMs.toString(), "outcome" to outcome)
    )
    MainActivity.setActivePlaylistUrl(actualPlaylistUrl, effectiveUrl)
    MainActivity.setSelectedCategory(selectedCat, MainActivity.readSelectedCategory(selectedCat)?.let { keepCategory ->
        MainActivity.readParsedData(parsedPlaylistData)[MainActivity.readSelectedVideoType(selectedVideoType)]
            ?.firstOrNull { it.name == keepCategory.name }
    })
    MainActivity.setPlaylistLoading(isLoading, false)
    // Only a real download updates the refresh timestamp. A cached open leaves it unchanged, so
    // the due check below can still fire.
    if (!loadedFromCache.element) {
        prefs.markPlaylistRefreshed()
    }
    // If a partial batch was already applied, the navigation decision was made there and the
    // dashboard is not pushed again. Unlike that path, this one does not check which screen is on
    // top before resetting the stack.
    if (!isBackground && !partialApplied.element) {
        screenStack.clear(); screenStack.add("DASHBOARD")
    }
    // A library opened from cache is refreshed in the background once it is due
    if (loadedFromCache.element && prefs.shouldRefreshPlaylist(MainActivity.readAppSettings(appSettings).playlistRefresh)) {
        // The follow-up targets the same effectiveUrl with isBackground true and forceRefresh
        // false. It receives the same state holders, so its result lands in the state this call
        // just filled.
        loadPlaylist(
            authorizationLease = authorizationLease,
            activity = activity,
            playlistCache = cache,
            coroutineScope = scope,
            accountSignedOut = playlistAuthRequired,
            authError = authError,
            isLoadingPlaylist = isLoading,
            loadingPlaylistUrl = loadingPlaylistUrl,
            playlistLoadGeneration = playlistLoadGeneration,
            isBackgroundLoad = isBackgroundLoad,
            libraryProgress = libraryLoadProgress,
            playlistLoadError = playlistLoadError,
            database = db,
            screenStack = screenStack,
            sourceCatalog = allParsedEntries,
            selectedCategory = selectedCat,
            parsedData = parsedPlaylistData,
            selectedVideoType = selectedVideoType,
            activePlaylistUrl = actualPlaylistUrl,
            appPreferences = prefs,
            appSettings = appSettings,
            allChannels = allChannels,
            providerData = providerSyncData,
            url = effectiveUrl,
            label = "Updating playlist",
            isBackground = true,
            forceRefresh = false
        )
    }
}
