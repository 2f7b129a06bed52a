/*
 * Song record whose fields all default to empty strings, zero or null.
 */
package com.velriro.source.qq

data class QqSongDetail(
    val mid: String = "",
    val name: String = "",
    val singer: List<QqSingerDetail>? = null,
    val album: QqAlbumDetail? = null,
    val interval: Int = 0,
    val file: QqFile? = null,
)
