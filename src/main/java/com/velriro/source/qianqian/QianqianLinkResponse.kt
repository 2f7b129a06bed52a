/*
 * Pairs an error number, zero by default, with nullable link data.
 */
package com.velriro.source.qianqian

data class QianqianLinkResponse(
    val errno: Int = 0,
    val data: QianqianLinkData? = null
)
