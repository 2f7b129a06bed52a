package com.velriro.source.netease

/**
 * 登录结果。
 */
data class NeteaseLoginResult(
    val success: Boolean,
    val cookie: String = "",
    val profile: NeteaseProfile? = null,
    val message: String = "",
    val risk: NeteaseRiskControl? = null
)
