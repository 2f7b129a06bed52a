package com.velriro.source.match

import com.velriro.model.Song

/**
 * Result of ranking fused search songs against the user's query.
 * @property strong songs whose relevance to the query is high
 * @property weak songs whose relevance is below the threshold, or demoted derivatives
 */
data class RelevanceResult(
    val strong: List<Song>,
    val weak: List<Song>,
)
