package com.velriro.ui.settings

/**
 * Defaults describe a logged-out state; valid is separate from loggedIn.
 */
data class QqLoginStatus(
    val loggedIn: Boolean = false,
    val valid: Boolean = false,
    val text: String = "未登录（VIP 歌曲需登录）",
    val error: String? = null,
)
