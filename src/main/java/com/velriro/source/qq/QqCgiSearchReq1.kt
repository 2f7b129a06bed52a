/*
 * One request's search result: status code defaulting zero, plus optional data.
 */
package com.velriro.source.qq

data class QqCgiSearchReq1(
    val code: Int = 0,
    val data: QqCgiSearchData? = null,
)
