package com.velriro.source.qq

// 搜索返回结构
data class QqCgiSearchResponse(
    val code: Int = 0,
    val req_1: QqCgiSearchReq1? = null,
)
