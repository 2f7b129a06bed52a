/*
 * Holds one Bilibili video's ids, title, author, cover and length in seconds.
 */
package com.velriro.source.bilibili

data class BiliVideo(
    val aid: Long,
    val bvid: String,
    val cid: Long,
    val title: String,
    val author: String,
    val coverUrl: String,
    val durationSec: Int
)
