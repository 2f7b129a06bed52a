/*
 * A local playlist row; createdAt orders observeAllWithSongs and touch sets updatedAt.
 */
package com.velriro.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "playlists")
data class PlaylistEntity(
    @PrimaryKey val playlistId: String,
    val name: String,
    val coverUrl: String,
    val createdAt: Long,
    val updatedAt: Long,
)
