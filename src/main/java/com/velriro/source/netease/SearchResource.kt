/*
 * Pairs an optional resource type string with optional base info; both default to null.
 */
package com.velriro.source.netease

data class SearchResource(
    val resourceType: String? = null,
    val baseInfo: SearchBaseInfo? = null
)
