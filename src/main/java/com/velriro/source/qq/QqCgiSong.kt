/*
 * One searched song; strings default empty, interval zero, nested parts nullable.
 */
package com.velriro.source.qq

data class QqCgiSong(
    val mid: String = "",
    val name: String = "",
    val interval: Int = 0,
    val singer: List<QqSinger>? = null,
    val album: QqAlbum? = null,
    val file: QqFile? = null,
)
