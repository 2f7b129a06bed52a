/*
 * Holds one name, empty by default; MiguSong uses it for singer and album lists.
 */
package com.velriro.source.migu

data class MiguName(
    val name: String = ""
)
