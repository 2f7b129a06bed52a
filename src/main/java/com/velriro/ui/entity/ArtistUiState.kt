package com.velriro.ui.entity

import com.velriro.source.netease.NeteaseAlbumCard
import com.velriro.source.netease.NeteaseArtistDetail

/** 歌手页：歌手信息 + 分页加载的专辑列表。 */
data class ArtistUiState(
    val detail: NeteaseArtistDetail? = null,
    val albums: List<NeteaseAlbumCard> = emptyList(),
    val loading: Boolean = false,
    val hasMore: Boolean = false,
    val error: String? = null,
)
