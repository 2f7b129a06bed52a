/*
 * Immutable value holding one playlist's full details together with its songs.
 */
package com.velriro.source.netease

/**
 * Only id, name and coverUrl are required; every other field defaults to zero, empty or false.
 */
data class NeteasePlaylistFull(
    val id: Long,
    val name: String,
    val coverUrl: String,
    val description: String = "",
    val tags: List<String> = emptyList(),
    val creatorName: String = "",
    val creatorAvatar: String = "",
    val trackCount: Int = 0,
    val playCount: Long = 0,
    val subscribedCount: Long = 0,
    val subscribed: Boolean = false,
    val createTime: Long = 0,
    val updateTime: Long = 0,
    val songs: List<NeteaseSong> = emptyList(),
)
