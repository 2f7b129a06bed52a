package com.velriro.ui.entity

import com.velriro.model.Song
import com.velriro.source.netease.NeteaseAlbumFull

/** 专辑详情页：专辑信息 + 歌曲列表。 */
data class AlbumUiState(
    val detail: NeteaseAlbumFull? = null,
    val songs: List<Song> = emptyList(),
    val loading: Boolean = false,
    val error: String? = null,
)
