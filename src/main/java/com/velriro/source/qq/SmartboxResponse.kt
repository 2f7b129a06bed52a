/*
 * Outermost record: reaching items means null-checking data, then song, then itemlist.
 */
package com.velriro.source.qq

data class SmartboxResponse(
    val code: Int = 0,
    val data: SmartboxData? = null,
)
