package com.velriro.source.netease

/** 用户歌单摘要。 */
data class NeteasePlaylistSummary(
    val id: Long,
    val name: String,
    val coverImgUrl: String? = null,
    val trackCount: Int = 0,
)
