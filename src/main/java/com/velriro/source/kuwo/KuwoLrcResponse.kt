/*
 * Top-level lyric reply: a numeric code, defaulting to 0, plus optional data.
 */
package com.velriro.source.kuwo

data class KuwoLrcResponse(
    val code: Int = 0,
    val data: KuwoLrcData? = null,
)
