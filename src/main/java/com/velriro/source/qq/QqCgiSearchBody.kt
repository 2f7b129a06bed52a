/*
 * Search body level holding the optional list of found songs.
 */
package com.velriro.source.qq

data class QqCgiSearchBody(
    val song: QqCgiSongList? = null,
)
