/*
 * Page of search results whose resource list defaults to null rather than empty.
 */
package com.velriro.source.netease

data class SearchPageData(
    val resources: List<SearchResource>? = null,
)
