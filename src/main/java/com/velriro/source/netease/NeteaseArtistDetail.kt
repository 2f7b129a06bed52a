/*
 * Carries one artist's profile, alias, description, and album and song counts.
 */
package com.velriro.source.netease

data class NeteaseArtistDetail(
    val id: Long,
    val name: String,
    val avatarUrl: String,
    val alias: String,
    val briefDesc: String,
    val albumCount: Int,
    val songCount: Int,
)
