/*
 * Holds what a playlist screen header shows, plus a subscribe request flag and a one-shot hint
 * message. Every field has an empty default.
 */
package com.velriro.ui.library

data class PlaylistDetailState(
    val name: String = "",
    val coverUrl: String = "",
    val description: String = "",
    val tags: List<String> = emptyList(),
    val creatorName: String = "",
    val creatorAvatar: String = "",
    val playCount: Long = 0,
    val subscribedCount: Long = 0,
    val subscribed: Boolean = false,
    val subscribing: Boolean = false,
    val hint: String? = null,
)
