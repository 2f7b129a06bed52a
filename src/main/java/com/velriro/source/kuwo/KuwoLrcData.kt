/*
 * Wraps an optional list of timed lyric lines, null when absent.
 */
package com.velriro.source.kuwo

data class KuwoLrcData(
    val lrclist: List<KuwoLrcLine>? = null,
)
