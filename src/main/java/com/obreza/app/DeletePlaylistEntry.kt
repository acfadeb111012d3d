/*
 * Deletes one playlist row through the database's playlists DAO.
 */
package com.obreza.app

suspend fun deletePlaylistEntry(db: AppDatabase, pl: PlaylistEntity) {
    db.playlistsDao().deletePlaylist(pl)
}
