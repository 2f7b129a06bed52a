/*
 * Album name and mid pair, both defaulting to empty strings.
 */
package com.velriro.source.qq

data class QqAlbumDetail(
    val name: String = "",
    val mid: String = "",
)
