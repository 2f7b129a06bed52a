/*
 * Holds a user id, nickname and avatar; every field has a default.
 */
package com.velriro.source.netease

data class NeteaseProfile(
    val userId: Long = 0L,
    val nickname: String? = null,
    val avatarUrl: String? = null,
)
