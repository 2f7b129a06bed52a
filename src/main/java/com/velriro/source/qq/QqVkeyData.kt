/*
 * Pairs a nullable sip string list with a nullable QqMidUrlInfo list.
 */
package com.velriro.source.qq

data class QqVkeyData(
    val sip: List<String>? = null,
    val midurlinfo: List<QqMidUrlInfo>? = null,
)
