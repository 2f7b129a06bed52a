/*
 * Carries a complete album with its artist and songs; the last three fields default to empty or
 * zero.
 */
package com.velriro.source.netease

data class NeteaseAlbumFull(
    val id: Long,
    val name: String,
    val coverUrl: String,
    val artistName: String,
    val artistId: Long,
    val description: String = "",
    val publishTime: Long = 0L,
    val songs: List<NeteaseSong> = emptyList(),
)
