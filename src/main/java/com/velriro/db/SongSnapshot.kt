/*
 * Converts between Song and a flat record that is stored as JSON; from and toSong copy the same
 * eight fields, with the source held as its id string.
 */
package com.velriro.db

import com.velriro.model.MusicSourceType
import com.velriro.model.Song

/** The copy of a [Song] stored with a playlist entry, a favourite or a history row (one JSON column). */
data class SongSnapshot(
    val source: String,
    val id: String,
    val title: String,
    val artist: String,
    val album: String = "",
    val coverUrl: String = "",
    val durationMs: Long = 0L,
    val extra: Map<String, String> = emptyMap(),
) {
    /**
     * The stored id string is turned back into a source type by MusicSourceType.fromId.
     */
    fun toSong(): Song = Song(
        source = MusicSourceType.fromId(source),
        id = id,
        title = title,
        artist = artist,
        album = album,
        coverUrl = coverUrl,
        durationMs = durationMs,
        extra = extra,
    )

    companion object {
        // Keeps the source as its id so the JSON holds a plain string.
        fun from(song: Song): SongSnapshot = SongSnapshot(
            source = song.source.id,
            id = song.id,
            title = song.title,
            artist = song.artist,
            album = song.album,
            coverUrl = song.coverUrl,
            durationMs = song.durationMs,
            extra = song.extra,
        )
    }
}
