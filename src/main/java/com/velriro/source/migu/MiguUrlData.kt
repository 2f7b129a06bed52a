/*
 * Carries a link and a MiguUrlSong, either of which may be null.
 */
package com.velriro.source.migu

data class MiguUrlData(
    val url: String? = null,
    val song: MiguUrlSong? = null
)
