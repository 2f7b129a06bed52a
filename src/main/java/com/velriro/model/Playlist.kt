/*
 * Playlist summary; trackCount is stored apart from songs, so the two may differ.
 */
package com.velriro.model

data class Playlist(
    val id: String,
    val name: String,
    val coverUrl: String = "",
    val source: MusicSourceType = MusicSourceType.LOCAL,
    val trackCount: Int = 0,
    val songs: List<Song> = emptyList()
)
