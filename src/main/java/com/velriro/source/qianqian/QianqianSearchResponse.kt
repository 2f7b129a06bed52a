/*
 * Pairs an error number, zero by default, with nullable search data.
 */
package com.velriro.source.qianqian

data class QianqianSearchResponse(
    val errno: Int = 0,
    val data: QianqianSearchData? = null
)
