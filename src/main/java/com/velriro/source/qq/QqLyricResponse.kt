package com.velriro.source.qq

/** QQ 音乐歌词接口响应实体 */
data class QqLyricResponse(
    val lyric: String? = null,
    val trans: String? = null,
)
