/*
 * Holds a search reply: a required status code and an optional result, null by default.
 */
package com.velriro.source.netease

data class SearchResponse(
    val code: Int,
    val result: SearchResult? = null
)
