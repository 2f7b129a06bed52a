/*
 * Holds one artist's name, which is empty when none is given.
 */
package com.velriro.source.qianqian

data class QianqianArtist(
    val name: String = ""
)
