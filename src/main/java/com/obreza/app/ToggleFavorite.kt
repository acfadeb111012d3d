/*
 * Makes the stored favorites match the channel's isFavorite flag, adding the channel's row when it
 * is true and removing it otherwise.
 */
package com.obreza.app

suspend fun toggleFavorite(channel: Channel, db: AppDatabase) {
    if (channel.isFavorite) {
        db.favoritesDao().addFavorite(FavoriteChannel(channel.streamUrl, channel.name, channel.logoUrl, channel.groupTitle, channel.videoType.name))
    } else {
        db.favoritesDao().removeFavorite(FavoriteChannel(channel.streamUrl, channel.name, channel.logoUrl, channel.groupTitle, channel.videoType.name))
    }
}
