/*
 * Carries a required user id, nickname and avatar URL, none of them nullable.
 */
package com.velriro.source.netease

import androidx.annotation.Keep

@Keep
data class LoginProfile(
    val userId: Long,
    val nickname: String,
    val avatarUrl: String,
)
