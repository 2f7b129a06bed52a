/*
 * Holds a paged search reply: a status code plus optional page data, null when absent.
 */
package com.velriro.source.netease

data class SearchPageResponse(
    val code: Int,
    val data: SearchPageData? = null
)
