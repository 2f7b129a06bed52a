package com.velriro.db

import androidx.room.Entity

/** One song of a local playlist; adding a song that is already there moves it to the new position. */
@Entity(tableName = "playlist_songs", primaryKeys = ["playlistId", "mediaId"])
data class PlaylistSongEntity(
    val playlistId: String,
    val mediaId: String,
    val sortOrder: Long,
    val snapshot: SongSnapshot,
)
