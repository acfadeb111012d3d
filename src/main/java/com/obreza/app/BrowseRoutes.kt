package com.obreza.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * The browse routes of MainActivity's content: a section's categories (GROUPS, or the list
 * browser when the content layout is LIST) and a category's list (HOME) behind the adult lock,
 * search and favourites. Categories come from the parsed library less the hidden ones.
 */
@Composable
internal fun MainActivity.BrowseRoute(screen: String) {
    val settings = appSettings.value
    val back: () -> Unit = { goBack(screenStack, this) }
    val search: () -> Unit = { MainActivity.navigateTo(screenStack, "SEARCH") }
    val type = selectedVideoType.value
    val categories = parsedData.value[type].orEmpty().applyContentSettings(type, settings)
    val open: (Channel) -> Unit = { openBrowseItem(it) }
    val verifyPin = remember { ParentalPinVerifier(appPreferences) }
    when (screen) {
        "GROUPS" -> if (settings.contentLayout == ContentLayout.LIST) {
            ReferenceListBrowser(type, categories, settings.parentalControlEnabled, verifyPin, open, { selectedVideoType.value = it }, back)
        } else {
            // Only one adult category stays unlocked, matched by name (CategorySelectAction).
            val unlocked = remember { mutableStateOf("") }
            val pending = remember { mutableStateOf<ChannelCategory?>(null) }
            val categoryName = remember { mutableStateOf("") }
            val selectedUrl = remember { mutableStateOf<String?>(null) }
            val openCategory: (ChannelCategory) -> Unit = { selectedCategory.value = it; MainActivity.navigateTo(screenStack, "HOME") }
            GroupSelectionScreen(type.listSectionTitle().uppercase(), categories, { category ->
                CategorySelectAction(settings.parentalControlEnabled, category, unlocked, pending, categoryName, selectedUrl)()
                if (pending.value == null) openCategory(category)
            }, search, back)
            pending.value?.let { category ->
                ParentalPinDialog(category.name, verifyPin, { unlocked.value = category.name; pending.value = null; openCategory(category) }, { pending.value = null })
            }
        }
        "HOME" -> selectedCategory.value?.let { HomeScreen(it, settings.contentLayout, open, search, back) }
        "FAVORITES" -> HomeScreen(ChannelCategory("Favorites", allChannels.value.filter { it.isFavorite }), settings.contentLayout, open, search, back)
        "SEARCH" -> SearchScreen(allChannels.value, open, back)
    }
}

/** Live channels play; a movie opens its details and a series its episodes (the details routes). */
internal fun MainActivity.openBrowseItem(channel: Channel) {
    if (channel.videoType != VideoType.LIVE) {
        selectedChannel.value = channel
        MainActivity.navigateTo(screenStack, if (channel.videoType == VideoType.MOVIE) "MOVIE_DETAILS" else "SERIES")
    } else playNow(channel)
}

/** Plays [channel] from its start with the activity's holders (playChannel). */
internal fun MainActivity.playNow(channel: Channel) = playChannel(channel, null, this, screenStack, stringsFor(appSettings.value.language),
    playbackOptionsStore, softwareVideoRecovery, selectedChannel, playbackRetryToken, appSettings, currentEngine, streamOptions, playerDiagnostics,
    showPlaybackTools, healthyEngineSince, lastHealthyPosition, healthyEngine, activePlaylistUrl, archivePlayback, archivePlaybackUrl,
    selectedVideoType, seekCommand, pendingSeekPosition, currentPositionMs, durationMs, playbackStatus, playbackErrorMessage, availableAudioTracks,
    availableSubtitleTracks, availableVideoTracks, selectedVideoTrack, selectedAudioTrack, compatibilityAudioPreference, selectedSubtitleTrack,
    activeEngineForStream, isPlayerPlaying)

/** Saved favourites mark the library's channels (syncFavoriteFlags) whenever either changes. */
internal suspend fun MainActivity.keepFavoriteFlags() {
    val favorites = mutableStateOf<List<FavoriteChannel>>(emptyList())
    db.favoritesDao().getAllFavorites().combine(snapshotFlow { allChannels.value }) { saved, _ -> saved }
        .collect { favorites.value = it; syncFavoriteFlags(favorites, allChannels) }
}
