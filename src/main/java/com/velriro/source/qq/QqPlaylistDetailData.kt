/*
 * Pairs a playlist's dirinfo with its song list, and both stay null when not supplied.
 */
package com.velriro.source.qq

data class QqPlaylistDetailData(
    val dirinfo: QqDirinfo? = null,
    val songlist: List<QqSongDetail>? = null,
)
