/*
 * Holds a song search result: a count defaulting to zero and an optional song list.
 */
package com.velriro.source.netease

data class SearchResult(
    val songCount: Int = 0,
    val songs: List<NeteaseSong>? = null
)
