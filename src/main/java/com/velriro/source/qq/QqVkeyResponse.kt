/*
 * Outermost record: a code plus an optional req_1, so callers null-check req_1 and its data.
 */
package com.velriro.source.qq

data class QqVkeyResponse(
    val code: Int = 0,
    val req_1: QqVkeyReq1? = null,
)
