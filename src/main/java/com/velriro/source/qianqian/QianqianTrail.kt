/*
 * Carries only the nullable path of a trail-audio entry.
 */
package com.velriro.source.qianqian

data class QianqianTrail(
    val path: String? = null
)
