package com.velriro.source.netease

/**
 * 歌单详情。
 */
data class NeteasePlaylistDetail(
    val id: Long,
    val name: String,
    val coverImgUrl: String? = null,
    val trackCount: Int = 0,
    val tracks: List<NeteaseSong>? = null
)
