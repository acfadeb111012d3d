/*
 * Marks each loaded channel as a favorite when its stream URL is among the favorites.
 */
package com.obreza.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

suspend fun syncFavoriteFlags(
    favoritesListState: State<List<FavoriteChannel>>,
    allChannelsState: MutableState<List<Channel>>
) {
    val favoriteUrls = favoritesListState.value
        .map { it.streamUrl }
        .toSet()

    // Channels are changed in place and the list is never reassigned.
    allChannelsState.value.forEach { channel ->
        channel.isFavorite = channel.streamUrl in favoriteUrls
    }
}
