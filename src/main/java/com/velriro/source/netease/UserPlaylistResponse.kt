/*
 * Holds a user playlist reply: a required status code and an optional list of playlist summaries.
 */
package com.velriro.source.netease

data class UserPlaylistResponse(
    val code: Int,
    val playlist: List<NeteasePlaylistSummary>? = null
)
