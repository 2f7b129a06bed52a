package com.velriro.source.netease

/** 网易云响应 DTO。 */
data class NeteaseAlbum(
    val id: Long = 0,
    val name: String = "",
    val picUrl: String? = null,
)
