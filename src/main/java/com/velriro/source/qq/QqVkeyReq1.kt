/*
 * Wraps an integer code, zero by default, with optional QqVkeyData.
 */
package com.velriro.source.qq

data class QqVkeyReq1(
    val code: Int = 0,
    val data: QqVkeyData? = null,
)
