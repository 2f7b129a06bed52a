/*
 * Holds navigation route patterns, whose brace segments name the arguments, and builder functions
 * that fill those segments to make concrete routes; each builder writes its segments in the same
 * order as its pattern.
 */
package com.velriro.ui

import android.net.Uri

object Destinations {
    const val LOGIN = "login"
    const val LIBRARY = "library"
    const val SEARCH = "search/{sourceId}"
    const val SOURCE = "source/{sourceId}"
    const val DISCOVER = "discover"
    const val ARTIST = "artist/{artistId}"
    const val ALBUM = "album/{albumId}"
    const val NOW_PLAYING = "nowplaying"
    const val PLAYLIST = "playlist/{sourceId}/{playlistId}/{playlistName}"
    const val NETEASE_LOGIN = "neteaselogin"
    const val PHONE_LOGIN = "phonelogin"
    const val SETTINGS = "settings"
    const val COMMENTS = "comments/{songId}/{sourceId}/{title}/{artist}"

    fun artist(artistId: String) = "artist/$artistId"
    fun album(albumId: String) = "album/$albumId"

    /**
     * Title, artist and song id are percent-encoded so that a slash or space in them stays inside
     * one path segment; sourceId is inserted as given.
     */
    fun comments(songId: String, sourceId: String, title: String, artist: String): String {
        val encodedTitle = Uri.encode(title)
        val encodedArtist = Uri.encode(artist)
        val encodedSongId = Uri.encode(songId)
        return "comments/$encodedSongId/$sourceId/$encodedTitle/$encodedArtist"
    }

    fun search(sourceId: String = "") = "search/$sourceId"
    fun source(sourceId: String) = "source/$sourceId"
    /**
     * Only the name is encoded: a name of "Rock/Pop" becomes "Rock%2FPop", so the route still has
     * the three segments after "playlist" that PLAYLIST expects.
     */
    fun playlist(sourceId: String, playlistId: String, name: String): String {
        val encodedName = Uri.encode(name)
        return "playlist/$sourceId/$playlistId/$encodedName"
    }
}
