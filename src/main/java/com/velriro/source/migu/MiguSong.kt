/*
 * Describes one song with its ids, name, singer and album lists, image list and three separate
 * image fields, lyric link and two format lists. Every field has a default, so an instance can be
 * built without arguments; resourceType defaults to "2" while the other ids default to empty.
 */
package com.velriro.source.migu

data class MiguSong(
    val id: String = "",
    val contentId: String = "",
    val copyrightId: String = "",
    val resourceType: String = "2",
    val name: String = "",
    val singers: List<MiguName>? = null,
    val albums: List<MiguName>? = null,
    val imgItems: List<MiguImg>? = null,
    val img1: String? = null,
    val img2: String? = null,
    val img3: String? = null,
    val lyricUrl: String? = null,
    val rateFormats: List<MiguFormat>? = null,
    val newRateFormats: List<MiguFormat>? = null
)
