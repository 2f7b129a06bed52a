/*
 * Pairs an integer code, which defaults to 0, with optional playlist detail data.
 */
package com.velriro.source.qq

data class QqPlaylistDetailReq0(
    val code: Int = 0,
    val data: QqPlaylistDetailData? = null,
)
