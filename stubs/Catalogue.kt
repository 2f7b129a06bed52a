// The stand-in's catalogue (catalogue.json beside this file): songs per source, artists, albums, playlists,
// users and comments, from which every stub endpoint computes its answers. Test data, not a real service.
package com.velriro.stubs

import com.google.gson.Gson
import java.io.File

data class CSong(
    val key: String,
    val title: String,
    val artist: String,
    val album: String,
    val albumKey: String,
    val artistKey: String,
    val durationMs: Long,
    val ids: Map<String, String>,
    val noUrl: List<String>? = null,
    val lrc: String? = null,
    val tlrc: String? = null,
) {
    /** True when [source] has the song and gives a URL for it. */
    fun playableOn(source: String): Boolean = source in ids && noUrl.orEmpty().none { it == source }
}

data class CArtist(val key: String, val id: String, val name: String, val briefDesc: String, val albumSize: Int, val musicSize: Int)

data class CAlbum(val key: String, val id: String, val name: String, val artistKey: String, val publishTime: Long, val description: String)

data class CPlaylist(
    val source: String,
    val id: String,
    val name: String,
    val toplist: String? = null,
    val updateFrequency: String? = null,
    val category: String? = null,
    val tags: List<String>? = null,
    val creator: String? = null,
    val description: String? = null,
    val playCount: Long = 0,
    val subscribedCount: Long = 0,
    val owner: String? = null,
    val songs: List<String>,
)

data class CUser(
    val source: String,
    val id: String,
    val nickname: String,
    val phone: String? = null,
    val password: String? = null,
    val cookie: String? = null,
    val openid: String? = null,
    val daily: List<String>? = null,
    val fm: List<String>? = null,
    val liked: List<String>? = null,
)

data class CComment(
    val source: String,
    val song: String,
    val id: String,
    val userId: String,
    val user: String,
    val content: String,
    val likedCount: Int,
    val hot: Boolean,
    val time: Long,
    val ip: String,
)

/**
 * [count] entries made from one template, for the paging jobs (more than one page of songs, albums,
 * playlists or comments): "%d" in the template's key, id(s) and name, title or content becomes 1..[count].
 * Songs made here are appended to the songs of the playlist whose id is [into]; comment i is i ms newer.
 */
data class CBulk(
    val count: Int, val song: CSong? = null, val album: CAlbum? = null, val playlist: CPlaylist? = null, val into: String? = null,
    val comment: CComment? = null,
)

class Catalogue(
    val songs: List<CSong>,
    val artists: List<CArtist>,
    val albums: List<CAlbum>,
    val playlists: List<CPlaylist>,
    val categories: List<String>,
    val users: List<CUser>,
    val comments: List<CComment>,
    val bulk: List<CBulk>? = null,
) {
    fun song(key: String): CSong = songs.first { it.key == key }
    fun artist(key: String): CArtist = artists.first { it.key == key }
    fun album(key: String): CAlbum = albums.first { it.key == key }

    /** The song whose id on [source] is [id]. */
    fun bySourceId(source: String, id: String): CSong? = songs.firstOrNull { it.ids[source] == id }

    /**
     * Songs on [source] matching [keyword], in catalogue order: each of its words (split at spaces) is in the
     * title, artist or album (ignoring case).
     */
    fun search(source: String, keyword: String): List<CSong> {
        val words = keyword.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (words.isEmpty()) return emptyList()
        return songs.filter { s ->
            source in s.ids && words.all { w -> listOf(s.title, s.artist, s.album).any { it.contains(w, true) } }
        }
    }

    fun playlist(source: String, id: String): CPlaylist? = playlists.firstOrNull { it.source == source && it.id == id }

    fun user(source: String, id: String): CUser? = users.firstOrNull { it.source == source && it.id == id }

    /** This catalogue with its [bulk] entries made. */
    private fun expanded(): Catalogue {
        fun String.n(i: Int) = replace("%d", "$i")
        val made = bulk.orEmpty()
        val moreSongs = made.associateWith { b ->
            b.song?.let { t -> (1..b.count).map { i -> t.copy(key = t.key.n(i), title = t.title.n(i), ids = t.ids.mapValues { it.value.n(i) }) } }.orEmpty()
        }
        val moreAlbums = made.flatMap { b -> b.album?.let { t -> (1..b.count).map { i -> t.copy(key = t.key.n(i), id = t.id.n(i), name = t.name.n(i)) } }.orEmpty() }
        val morePlaylists = made.flatMap { b -> b.playlist?.let { t -> (1..b.count).map { i -> t.copy(id = t.id.n(i), name = t.name.n(i)) } }.orEmpty() }
        val moreComments = made.flatMap { b -> b.comment?.let { t -> (1..b.count).map { i -> t.copy(id = t.id.n(i), content = t.content.n(i), time = t.time + i) } }.orEmpty() }
        val lists = playlists.map { p -> p.copy(songs = p.songs + made.filter { it.into == p.id }.flatMap { b -> moreSongs.getValue(b).map { it.key } }) }
        return Catalogue(songs + moreSongs.values.flatten(), artists, albums + moreAlbums, lists + morePlaylists, categories, users, comments + moreComments)
    }

    companion object {
        /** Read from stubs/catalogue.json; tests and the start command run in the project's directory. */
        val data: Catalogue by lazy { Gson().fromJson(File("stubs/catalogue.json").readText(), Catalogue::class.java).expanded() }
    }
}
