package com.velriro.source.kuwo

/**
 * One song entry in search results.
 */
data class KuwoSongItem(
    val rid: Long = 0,
    val name: String = "",
    val artist: String = "",
    val album: String? = null,
    val pic: String? = null,
    val duration: Int = 0,

    val MUSICRID: String? = null,
    val SONGNAME: String? = null,
    val ARTIST: String? = null,
    val ALBUM: String? = null,
    val DURATION: String? = null
)
