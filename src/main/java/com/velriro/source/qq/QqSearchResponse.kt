/*
 * A search response that holds an integer code, defaulting to 0, and an optional QqData payload.
 */
package com.velriro.source.qq

data class QqSearchResponse(val code: Int = 0, val data: QqData? = null)
