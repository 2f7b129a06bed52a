/*
 * Page of found songs with a nullable list and totalnum defaulting zero.
 */
package com.velriro.source.qq

data class QqCgiSongList(
    val list: List<QqCgiSong>? = null,
    val totalnum: Int = 0,
)
