/*
 * Response wrapper pairing a status code with an optional playlist detail.
 */
package com.velriro.source.netease

data class PlaylistDetailResponse(
    val code: Int,
    val playlist: NeteasePlaylistDetail? = null,
)
