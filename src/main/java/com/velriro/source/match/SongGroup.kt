package com.velriro.source.match

import com.velriro.model.Song

/**
 * A de-duplicated "same real song" grouping across sources.
 * - primary: the version chosen for the listing
 * - matches: each source's own Song row for this track
 */
class SongGroup(
    var primary: Song,
    val matches: MutableList<Song>,
) {
    /**
     * Counts rows in matches, so two rows from one source count twice.
     */
    val sourceCount: Int
        get() = matches.size

    /** The matched Song that came from [typeId], if any. */
    fun bySource(typeId: String): Song? = matches.find { it.source.id == typeId }
}
