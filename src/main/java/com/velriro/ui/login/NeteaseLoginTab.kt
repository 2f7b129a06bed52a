package com.velriro.ui.login

/**
 * 网易云登录的三种方式。
 *
 * - [QR]：扫码登录。
 * - [PHONE]：手机号登录。
 * - [COOKIE]：直接导入 Cookie。
 */
enum class NeteaseLoginTab(val label: String) {
    /**
     * label holds the text shown for each login method.
     */
    QR("扫码登录"),
    PHONE("手机号"),
    COOKIE("Cookie 导入"),
}
