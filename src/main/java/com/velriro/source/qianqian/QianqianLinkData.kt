/*
 * Link payload with an optional path, duration and trail-audio entry, each nullable.
 */
package com.velriro.source.qianqian

data class QianqianLinkData(
    val path: String? = null,
    val duration: Double? = null,
    val trail_audio_info: QianqianTrail? = null
)
