/*
 * One song record with mid, name, a nullable singer list, a nullable album and an integer interval
 * that defaults to 0.
 */
package com.velriro.source.qq

data class QqSong(
    val mid: String = "",
    val name: String = "",
    val singer: List<QqSinger>? = null,
    val album: QqAlbum? = null,
    val interval: Int = 0,
)
