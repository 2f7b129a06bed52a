/*
 * Wraps a nullable list of SmartboxItem entries, null by default.
 */
package com.velriro.source.qq

data class SmartboxSong(
    val itemlist: List<SmartboxItem>? = null,
)
