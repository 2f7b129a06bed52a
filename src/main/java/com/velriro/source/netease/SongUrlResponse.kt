/*
 * Holds a song link reply: a required status code and an optional list of items.
 */
package com.velriro.source.netease

data class SongUrlResponse(
    val code: Int,
    val data: List<SongUrlItem>? = null
)
