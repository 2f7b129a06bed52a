package com.velriro.source.kugou

/**
 * The page of songs, under the key "lists"; null when the page is empty.
 */
data class KugouSearchData(
    val lists: List<KugouSong>? = null,
)
