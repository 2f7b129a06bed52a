/*
 * Joins a playlist row with its song rows and builds the app's Playlist model from them.
 */
package com.velriro.db

import androidx.room.Embedded
import androidx.room.Relation
import com.velriro.model.MusicSourceType
import com.velriro.model.Playlist

/** A local playlist row with its song rows. */
data class PlaylistWithSongs(
    @Embedded val playlist: PlaylistEntity,
    @Relation(parentColumn = "playlistId", entityColumn = "playlistId")
    val songs: List<PlaylistSongEntity>,
) {
    /**
     * Songs are sorted by sortOrder here, so a row with order 1 comes before one with 3;
     * trackCount is the row count.
     */
    fun toPlaylist(): Playlist = Playlist(
        id = playlist.playlistId,
        name = playlist.name,
        coverUrl = playlist.coverUrl,
        source = MusicSourceType.LOCAL,
        trackCount = songs.size,
        songs = songs.sortedBy { it.sortOrder }.map { it.snapshot.toSong() },
    )
}
