package com.obreza.app

/**
 * channel.isFavorite is taken as the wanted state: true adds the row and false removes it.
 */
internal suspend fun toggleFavorite(db: AppDatabase, channel: Channel) {
    if (channel.isFavorite) {
        db.favoritesDao().addFavorite(FavoriteChannel(
            streamUrl = channel.streamUrl, name = channel.name,
            logoUrl = channel.logoUrl, groupTitle = channel.groupTitle, videoType = channel.videoType.name
        ))
    } else {
        db.favoritesDao().removeFavorite(FavoriteChannel(
            streamUrl = channel.streamUrl, name = channel.name,
            logoUrl = channel.logoUrl, groupTitle = channel.groupTitle, videoType = channel.videoType.name
        ))
    }
}
