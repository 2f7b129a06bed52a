/*
 * Pairs an artist id with a name; both default to zero or empty.
 */
package com.velriro.source.netease

data class NeteaseArtist(
    val id: Long = 0L,
    val name: String = "",
)
