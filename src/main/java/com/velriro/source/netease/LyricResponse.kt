/*
 * Holds a required code plus optional lrc and tlyric LyricPart values, both defaulting null.
 */
package com.velriro.source.netease

import androidx.annotation.Keep

@Keep
data class LyricResponse(
    val code: Int,
    val lrc: LyricPart? = null,
    val tlyric: LyricPart? = null,
)
