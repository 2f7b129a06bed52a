/*
 * Holds one song's three hashes, names, duration and optional image, with missing fields
 * defaulting to empty, zero or null.
 */
package com.velriro.source.kugou

data class KugouSong(
    val FileHash: String = "",
    val HQFileHash: String = "",
    val SQFileHash: String = "",
    val SongName: String = "",
    val SingerName: String = "",
    val AlbumName: String = "",
    val Duration: Int = 0,
    val Image: String? = null,
)
