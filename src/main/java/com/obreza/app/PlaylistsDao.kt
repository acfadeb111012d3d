/*
 * Room data access for the playlists table. getAllPlaylists emits a fresh list whenever the table
 * changes, with active rows first and then by name. Making a playlist active takes
 * deactivateAllPlaylists and then setActivePlaylist.
 */
package com.obreza.app

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PlaylistsDao {
    @Query("SELECT * FROM playlists ORDER BY isActive DESC, name ASC")
    fun getAllPlaylists(): Flow<List<PlaylistEntity>>

    /**
     * Returns only one row, even if several are flagged active.
     */
    @Query("SELECT * FROM playlists WHERE isActive = 1 LIMIT 1")
    suspend fun getActivePlaylist(): PlaylistEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPlaylist(playlist: PlaylistEntity)

    @Query("UPDATE playlists SET isActive = 0")
    suspend fun deactivateAllPlaylists()

    @Query("UPDATE playlists SET isActive = 1 WHERE id = :id")
    suspend fun setActivePlaylist(id: String)

    @Delete
    suspend fun deletePlaylist(playlist: PlaylistEntity)
}
