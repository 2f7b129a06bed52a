/*
 * Describes one song's link entry; unset fields default to zero or null, and the code defaults to
 * 200.
 */
package com.velriro.source.netease

data class SongUrlItem(
    val id: Long = 0,
    val url: String? = null,
    val br: Int = 0,
    val size: Long = 0,
    val type: String? = null,
    val level: String? = null,
    val code: Int = 200,
    val message: String? = null,
    val freeTrialInfo: FreeTrialInfo? = null
)
