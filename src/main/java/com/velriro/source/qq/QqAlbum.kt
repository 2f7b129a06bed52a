/*
 * Album reference inside a searched song; name defaults empty, mid optional.
 */
package com.velriro.source.qq

data class QqAlbum(
    val name: String = "",
    val mid: String? = null,
)
