package com.velriro.ui.entity

import com.velriro.source.netease.NeteaseAlbumCard

/**
 * 概述：Compose 相关文件，负责 界面展示。
 */
internal val AlbumGridDefaultContentType: (NeteaseAlbumCard) -> Any? = { null }
