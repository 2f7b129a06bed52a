/*
 * Room access to play history: newest-first reads with a limit, lookup by song, replacing writes
 * and deletes.
 */
package com.velriro.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface HistoryDao {
    /**
     * Rows are ordered by lastPlayedAt, so a limit of 50 returns the 50 most recently played
     * songs.
     */
    @Query("SELECT * FROM history ORDER BY lastPlayedAt DESC LIMIT :limit")
    fun observeRecent(limit: Int): Flow<List<HistoryEntity>>

    @Query("SELECT * FROM history WHERE mediaId = :mediaId")
    suspend fun get(mediaId: String): HistoryEntity?

    /** Replaces the song's row: the caller writes the new count and time. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(e: HistoryEntity)

    @Query("DELETE FROM history WHERE mediaId = :mediaId")
    suspend fun delete(mediaId: String)

    @Query("DELETE FROM history")
    suspend fun clear()
}
