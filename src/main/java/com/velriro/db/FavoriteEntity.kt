/*
 * A favourite keyed by mediaId; addedAt defaults to when the object is built.
 */
package com.velriro.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "favorites")
data class FavoriteEntity(
    @PrimaryKey val mediaId: String,
    val snapshot: SongSnapshot,
    val addedAt: Long = System.currentTimeMillis(),
)
