/*
 * Mirrors a channel's isFavorite flag into the favorites table. When the flag is set it adds a
 * FavoriteChannel built from the channel, and when it is cleared it removes one built from the
 * same fields.
 */
package com.obreza.app

suspend fun updateFavorite(channel: Channel, db: AppDatabase) {
    if (channel.isFavorite) {
        db.favoritesDao().addFavorite(
            FavoriteChannel(
                streamUrl = channel.streamUrl,
                name = channel.name,
                logoUrl = channel.logoUrl,
                groupTitle = channel.groupTitle,
                videoType = channel.videoType.name
            )
        )
    } else {
        // Removal passes a full record, and the DAO decides which stored row matches it.
        db.favoritesDao().removeFavorite(
            FavoriteChannel(
                streamUrl = channel.streamUrl,
                name = channel.name,
                logoUrl = channel.logoUrl,
                groupTitle = channel.groupTitle,
                videoType = channel.videoType.name
            )
        )
    }
}
