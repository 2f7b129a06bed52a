/*
 * One track's fields, with empty-string or zero defaults for every non-null value.
 */
package com.velriro.source.qianqian

data class QianqianTrack(
    val TSID: String = "",
    val title: String = "",
    val albumTitle: String = "",
    val pic: String = "",
    val duration: Int = 0,
    val artist: List<QianqianArtist>? = null,
    val allRate: List<String>? = null,
    val lyric: String? = null,
    val isVip: Int = 0,
    val pay_model: Int = 0
)
