/*
 * Bundles one music source's account identity with its cookie, token and optional refresh values;
 * only source has no default.
 */
package com.velriro.model

data class Account(
    val source: MusicSourceType,
    val userId: String = "",
    val nickname: String = "",
    val avatarUrl: String = "",
    val cookie: String = "",
    val token: String = "",
    val refreshKey: String? = null,
    val refreshToken: String? = null,
    /** 账号凭证过期的毫秒时间戳 */
    val credentialExpiresAt: Long = 0
)
