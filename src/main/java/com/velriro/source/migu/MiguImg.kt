/*
 * Wraps a single image string, which is null when not given.
 */
package com.velriro.source.migu

data class MiguImg(
    val img: String? = null
)
