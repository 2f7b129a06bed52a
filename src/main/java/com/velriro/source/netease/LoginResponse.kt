/*
 * Holds a required Int code, while token, cookie, account, profile and msg each default to null.
 */
package com.velriro.source.netease

import androidx.annotation.Keep

@Keep
data class LoginResponse(
    val code: Int,
    val token: String? = null,
    val cookie: String? = null,
    val account: LoginAccount? = null,
    val profile: LoginProfile? = null,
    val msg: String? = null,
)
