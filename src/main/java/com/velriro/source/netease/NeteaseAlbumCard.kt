/*
 * Carries an album's identifying and summary values, without its artist or songs.
 */
package com.velriro.source.netease

data class NeteaseAlbumCard(
    val id: Long,
    val name: String,
    val coverUrl: String,
    val publishTime: Long,
    val size: Int,
)
