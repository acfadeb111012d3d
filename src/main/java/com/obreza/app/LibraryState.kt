package com.obreza.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** The library state helpers the load and publish steps call on MainActivity. */
internal fun MainActivity.Companion.currentLoadGeneration(generation: MutableIntState) = generation.intValue
internal fun MainActivity.Companion.setLibraryProgress(state: MutableState<LibraryLoadProgress?>, value: LibraryLoadProgress?) { state.value = value }
internal fun MainActivity.Companion.readAllParsedEntries(state: MutableState<List<Channel>>) = state.value
internal fun MainActivity.Companion.setSourceCatalog(state: MutableState<List<Channel>>, value: List<Channel>) { state.value = value }
internal fun MainActivity.Companion.readSelectedCategory(state: MutableState<ChannelCategory?>) = state.value
internal fun MainActivity.Companion.setSelectedCategory(state: MutableState<ChannelCategory?>, value: ChannelCategory?) { state.value = value }
internal fun MainActivity.Companion.readParsedData(state: MutableState<Map<VideoType, List<ChannelCategory>>>) = state.value
internal fun MainActivity.Companion.readSelectedVideoType(state: MutableState<VideoType>) = state.value
internal fun MainActivity.Companion.setActivePlaylistUrl(state: MutableState<String?>, value: String) { state.value = value }
internal fun MainActivity.Companion.setBackgroundLoad(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun MainActivity.Companion.setPlaylistLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun MainActivity.Companion.setAuthError(state: MutableState<String?>, value: String) { state.value = value }
internal fun MainActivity.Companion.setPlaylistLoadError(state: MutableState<String?>, value: String) { state.value = value }
internal fun MainActivity.Companion.readAllChannels(state: MutableState<List<Channel>>) = state.value
internal fun MainActivity.Companion.readAppSettings(state: MutableState<AppSettings>) = state.value

/**
 * The provider's own catalogue and logos are merged over the playlist's channels, and the result
 * is grouped by type and then by group title, in playlist order.
 */
internal fun MainActivity.Companion.rebuildProviderCatalog(
    providerData: MutableState<ProviderSyncData?>,
    sourceCatalog: MutableState<List<Channel>>,
    allChannels: MutableState<List<Channel>>,
    parsedData: MutableState<Map<VideoType, List<ChannelCategory>>>,
) {
    val merged = providerData.value?.let { mergeProviderCatalog(sourceCatalog.value, it) } ?: sourceCatalog.value
    allChannels.value = merged
    parsedData.value = merged.groupBy { it.videoType }.mapValues { (_, list) ->
        list.groupBy { it.groupTitle ?: "Library" }.map { ChannelCategory(it.key, it.value) }
    }
}

/** The route a screen name stands for; Auth is the activation screen. */
internal enum class PlayerScreen(val route: String) { Auth("ACTIVATION") }

internal fun replaceScreen(screenStack: androidx.compose.runtime.snapshots.SnapshotStateList<String>, screen: PlayerScreen) {
    screenStack.clear()
    screenStack.add(screen.route)
}

/** Failure text for the user: the given text, trimmed. */
internal fun friendlyPlaybackError(message: String) = message.trim()

/** The provider refused the account (HTTP 401 or 403). */
internal fun String.isAuthenticationFailure() = contains("HTTP 401") || contains("HTTP 403")

internal object CacheMaintenance {
    private var cleared = false

    /** The first library import of a run drops the image loader's in-memory previews. */
    fun clearTemporaryAndPreviewImageCachesOnce(context: android.content.Context) {
        if (cleared) return
        cleared = true
        runCatching { coil.Coil.imageLoader(context).memoryCache?.clear() }
    }
}
