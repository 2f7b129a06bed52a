/*
 * Holds one nullable duration string; @Keep shields the class from shrinking.
 */
package com.velriro.source.migu

import androidx.annotation.Keep

@Keep
data class MiguUrlSong(
    val duration: String? = null,
)
