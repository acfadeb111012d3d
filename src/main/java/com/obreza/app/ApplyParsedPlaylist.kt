/*
 * Publishes a partly parsed channel list into the shared Compose state so the catalog can be
 * browsed before parsing ends. Calls for another URL, a lease that does not permit offline use, or
 * an older load generation are dropped. Otherwise it reports progress, rebuilds the catalog from
 * the partial list, maps the selected category onto the new catalog by name, and marks the load as
 * continuing.
 */
package com.obreza.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.jvm.internal.Ref

/** Apply a partially parsed playlist so categories can open before parsing finishes. */
internal suspend fun applyParsedPlaylist(
    url: String,
    authorizationLease: AuthorizationLease,
    generation: Int,
    loadedFromCache: Boolean,
    partial: List<Channel>,
    isBackground: Boolean,
    partialApplied: Ref.BooleanRef,
    screenStack: SnapshotStateList<String>,
    playlistLoadGeneration: MutableIntState,
    libraryLoadProgress: MutableState<LibraryLoadProgress?>,
    allParsedEntries: MutableState<List<Channel>>,
    selectedCat: MutableState<ChannelCategory?>,
    parsedPlaylistData: MutableState<Map<VideoType, List<ChannelCategory>>>,
    selectedVideoType: MutableState<VideoType>,
    actualPlaylistUrl: MutableState<String>,
    isBackgroundLoad: MutableState<Boolean>,
    providerSyncData: MutableState<ProviderSyncData?>,
    allChannels: MutableState<List<Channel>>
) {
    if (ProviderSession.metadataPlaylistUrl != url) return
    if (!authorizationLease.permitsOffline()) return
    if (generation != MainActivity.currentLoadGeneration(playlistLoadGeneration)) return
    MainActivity.setLibraryProgress(
        libraryLoadProgress,
        LibraryLoadProgress(
            stage = if (loadedFromCache) "Opening saved library" else "Updating library",
            items = partial.size
        )
    )
    // Progress is reported even for background loads. A background refresh never replaces a
    // catalog that already holds entries with partial data, so only the progress update happens
    // here.
    if (isBackground && MainActivity.readAllParsedEntries(allParsedEntries).isNotEmpty()) return

    MainActivity.setSourceCatalog(allParsedEntries, partial)
    MainActivity.rebuildProviderCatalog(providerSyncData, allParsedEntries, allChannels, parsedPlaylistData)
    // The old selected category belongs to the previous catalog, so it is swapped for the category
    // with the same name under the current video type. If none matches, or nothing was selected,
    // the selection becomes null.
    MainActivity.setSelectedCategory(selectedCat, MainActivity.readSelectedCategory(selectedCat)?.let { keepCategory ->
        MainActivity.readParsedData(parsedPlaylistData)[MainActivity.readSelectedVideoType(selectedVideoType)]
            ?.firstOrNull { it.name == keepCategory.name }
    })
    MainActivity.setActivePlaylistUrl(actualPlaylistUrl, url)
    MainActivity.setBackgroundLoad(isBackgroundLoad, true)
    // Navigation happens at most once per load: on the first partial batch of a foreground load,
    // and only while the splash or activation screen is on top.
    if (!partialApplied.element && !isBackground &&
        (screenStack.lastOrNull() == "SPLASH" || screenStack.lastOrNull() == "ACTIVATION")
    ) {
        screenStack.clear()
        screenStack.add("DASHBOARD")
    }
    // This is set for background loads too, so handlePlaylistLoaded later skips its own dashboard
    // navigation.
    partialApplied.element = true
}
