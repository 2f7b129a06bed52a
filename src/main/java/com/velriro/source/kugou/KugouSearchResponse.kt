package com.velriro.source.kugou

/**
 * song_search_v2's answer; data is null when the search failed.
 */
data class KugouSearchResponse(
    val status: Int = 0,
    val data: KugouSearchData? = null,
)
