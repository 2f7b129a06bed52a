/*
 * Builds the album and artist pages from NeteaseDirect answers, reading every field through the
 * JsonObject helpers, so a missing field reads as empty or zero. Album and artist details go
 * through weapi, and the artist's album list goes through eapi with paging parameters. Only
 * [artist] sends no cookie.
 */
package com.velriro.source.netease

import javax.inject.Inject
import javax.inject.Singleton

/** The album and artist pages' data. */
@Singleton
class NeteaseEntity @Inject constructor(
    private val direct: NeteaseDirect,
) {
    /** The album with its songs; null when there is no such album. */
    suspend fun album(id: String, cookie: String?): NeteaseAlbumFull? {
        // The songs sit at the answer's top level beside the album object, so the whole answer is
        // kept for them below.
        val json = direct.weapi("/api/v1/album/$id", emptyMap(), cookie).json
        val a = json.sub("album") ?: return null
        val artist = a.sub("artist")
        // An album without an artist object gets a blank artist name and artist id 0.
        return NeteaseAlbumFull(
            id = a.num("id"), name = a.text("name"), coverUrl = a.text("picUrl"),
            artistName = artist?.text("name").orEmpty(), artistId = artist?.num("id") ?: 0L,
            description = a.text("description"), publishTime = a.num("publishTime"),
            songs = direct.songsOf(json.get("songs")),
        )
    }

    suspend fun artist(id: String): NeteaseArtistDetail? {
        val a = direct.weapi("/api/v1/artist/$id", emptyMap(), null).json.sub("artist") ?: return null
        // The avatar falls back to img1v1Url when picUrl is blank, and aliases are joined with " /
        // ", so ["A", "B"] shows as "A / B".
        return NeteaseArtistDetail(
            id = a.num("id"), name = a.text("name"),
            avatarUrl = a.text("picUrl").ifBlank { a.text("img1v1Url") },
            alias = a.items("alias").joinToString(" / ") { it.asString },
            briefDesc = a.text("briefDesc"), albumCount = a.num("albumSize").toInt(), songCount = a.num("musicSize").toInt(),
        )
    }

    /** The artist's albums, newest first, paged by [offset] / [limit]. */
    suspend fun artistAlbums(id: String, limit: Int, offset: Int, cookie: String?): ArtistAlbumPage {
        val json = direct.eapi("/api/artist/albums/$id", mapOf("limit" to limit, "offset" to offset, "total" to true), cookie).json
        val albums = json.objects("hotAlbums").map {
            NeteaseAlbumCard(it.num("id"), it.text("name"), it.text("picUrl"), it.num("publishTime"), it.num("size").toInt())
        }
        // [more] comes from the answer's own flag rather than from comparing the page size with
        // [limit]. A missing flag reads as false, which ends paging.
        return ArtistAlbumPage(albums, json.flag("more"))
    }
}
