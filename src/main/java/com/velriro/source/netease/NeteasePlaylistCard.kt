package com.velriro.source.netease

/** 歌单卡片展示数据。 */
data class NeteasePlaylistCard(
    val id: Long,
    val name: String,
    val coverUrl: String,
    val trackCount: Int = 0,
    val playCount: Long = 0,
    val creatorName: String = "",
    val tags: List<String> = emptyList(),
    val highQuality: Boolean = false
)
