/*
 * Pairs an Int version, defaulting to zero, with a nullable lyric string.
 */
package com.velriro.source.netease

import androidx.annotation.Keep

@Keep
data class LyricPart(
    val version: Int = 0,
    val lyric: String? = null,
)
