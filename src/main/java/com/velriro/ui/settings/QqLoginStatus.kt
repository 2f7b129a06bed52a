package com.velriro.ui.settings

/**
 * Defaults describe a logged-out state; valid is separate from login.
 */
data class QqLoginStatus(
    val login: Boolean = false,
    val valid: Boolean = false,
    val message: String = "未登录（VIP 歌曲需登录）",
    val detail: String? = null,
)
