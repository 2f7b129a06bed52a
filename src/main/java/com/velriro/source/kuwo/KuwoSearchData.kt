/*
 * One page of search results: the total as a string, plus optional song items.
 */
package com.velriro.source.kuwo

data class KuwoSearchData(
    val total: String? = null,
    val list: List<KuwoSongItem>? = null,
)
