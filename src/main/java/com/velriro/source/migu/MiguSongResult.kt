/*
 * Pairs a total count, kept as a string, with a list of MiguSong; both may be null.
 */
package com.velriro.source.migu

data class MiguSongResult(
    val totalCount: String? = null,
    val result: List<MiguSong>? = null
)
