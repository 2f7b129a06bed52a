/*
 * Request data level wrapping the search body, null when absent.
 */
package com.velriro.source.qq

data class QqCgiSearchData(
    val body: QqCgiSearchBody? = null,
)
