package com.velriro.source.qq

/** qq音乐中间实体类 */
data class QqMidUrlInfo(
    val purl: String? = null,
    val opi30surl: String? = null,
    val wifiurl: String? = null,
)
