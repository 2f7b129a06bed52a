/*
 * One history row per mediaId, holding its last play time and play count.
 */
package com.velriro.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "history")
data class HistoryEntity(
    @PrimaryKey val mediaId: String,
    val lastPlayedAt: Long,
    val playCount: Int,
    val snapshot: SongSnapshot,
)
