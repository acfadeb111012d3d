package com.obreza.app

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * The Flow queries emit again whenever favorite_channels changes.
 */
@Dao
interface FavoritesDao {

    // Re-adding an existing channel replaces the stored row
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun addFavorite(channel: FavoriteChannel)

    /**
     * Room matches the row by primary key, so only streamUrl has to match.
     */
    @Delete
    suspend fun removeFavorite(channel: FavoriteChannel)

    // Newest first
    @Query("SELECT * FROM favorite_channels ORDER BY addedAt DESC")
    fun getAllFavorites(): Flow<List<FavoriteChannel>>

    // Emits whether a URL currently exists in the table
    @Query("SELECT EXISTS(SELECT 1 FROM favorite_channels WHERE streamUrl = :url)")
    fun isFavorite(url: String): Flow<Boolean>
}
