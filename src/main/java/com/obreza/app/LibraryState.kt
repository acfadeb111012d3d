package com.obreza.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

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

internal fun replaceScreen(screenStack: SnapshotStateList<String>, screen: PlayerScreen) {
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
