/*
 * Song record with two sets of fields for artists, album and duration, each defaulting to null or
 * zero when absent.
 */
package com.velriro.source.netease

data class NeteaseSong(
    val id: Long,
    val name: String,
    val artists: List<NeteaseArtist>? = null,
    val album: NeteaseAlbum? = null,
    val duration: Long = 0,
    val ar: List<NeteaseArtist>? = null,
    val al: NeteaseAlbum? = null,
    val dt: Long = 0,
    val pop: Int = 0,
)
