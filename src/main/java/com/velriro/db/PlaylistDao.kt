/*
 * Room access to local playlists and their songs: a live list of playlists with songs, one
 * playlist's songs in sort order, and writes that add, rename, touch and delete. deletePlaylist
 * deletes only the playlists row; clearSongs is the query that removes a playlist's song rows.
 */
package com.velriro.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface PlaylistDao {
    @Transaction
    @Query("SELECT * FROM playlists ORDER BY createdAt ASC")
    fun observeAllWithSongs(): Flow<List<PlaylistWithSongs>>

    @Query("SELECT * FROM playlist_songs WHERE playlistId = :playlistId ORDER BY sortOrder ASC")
    fun observeSongs(playlistId: String): Flow<List<PlaylistSongEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPlaylist(e: PlaylistEntity)

    /**
     * COALESCE turns an empty playlist's NULL maximum into 0, which the non-null Long return
     * needs.
     */
    @Query("SELECT COALESCE(MAX(sortOrder), 0) FROM playlist_songs WHERE playlistId = :playlistId")
    suspend fun maxSortOrder(playlistId: String): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSongs(list: List<PlaylistSongEntity>)

    @Query("UPDATE playlists SET updatedAt = :now WHERE playlistId = :playlistId")
    suspend fun touch(playlistId: String, now: Long = System.currentTimeMillis())

    @Query("DELETE FROM playlist_songs WHERE playlistId = :playlistId AND mediaId = :mediaId")
    suspend fun removeSong(playlistId: String, mediaId: String)

    @Query("UPDATE playlists SET name = :name WHERE playlistId = :playlistId")
    suspend fun rename(playlistId: String, name: String)

    @Query("DELETE FROM playlist_songs WHERE playlistId = :playlistId")
    suspend fun clearSongs(playlistId: String)

    @Query("DELETE FROM playlists WHERE playlistId = :playlistId")
    suspend fun deletePlaylist(playlistId: String)
}
