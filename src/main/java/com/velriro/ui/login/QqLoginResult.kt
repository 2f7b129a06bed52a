/*
 * Holds a QQ login response. Only status is required; every other string defaults to empty and
 * expiresAt defaults to 0, so missing values read as blank or zero.
 */
package com.velriro.ui.login

data class QqLoginResult(
    val status: String,
    val musicid: String = "",
    val musickey: String = "",
    val cookie: String = "",
    val message: String = "",
    val refreshKey: String = "",
    val refreshToken: String = "",
    val accessToken: String = "",
    val openid: String = "",
    val unionid: String = "",
    val encryptUin: String = "",
    val expiresAt: Long = 0L,
)
