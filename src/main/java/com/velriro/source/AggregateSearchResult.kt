package com.velriro.source

import com.velriro.model.Song

/**
 * Songs of every source searched, plus one "<source name>: <message>" entry per source that failed.
 */
data class AggregateSearchResult(
    val songs: List<Song>,
    val failures: List<String>,
)
