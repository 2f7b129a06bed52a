/*
 * One lyric line, with its time kept as unparsed text.
 */
package com.velriro.source.kuwo

data class KuwoLrcLine(
    val time: String = "",
    val lineLyric: String = "",
)
