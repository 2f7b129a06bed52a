package com.velriro.source.netease

/** 歌手专辑分页。[more] 为 true 表示还有下一页。 */
data class ArtistAlbumPage(
    val albums: List<NeteaseAlbumCard> = emptyList(),
    val more: Boolean = false,
)
