/*
 * Exercises MusicRepository over an in-memory Room database, and SettingsStore, AccountStore and
 * LyricCache over the app's files. Every read takes a flow's current value with first(). JUnit
 * builds a new instance for each test, so each test gets a fresh empty database, which @After
 * closes.
 */
package com.velriro.data

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.velriro.db.MusicDatabase
import com.velriro.db.MusicRepository
import com.velriro.lyrics.LyricCache
import com.velriro.model.Account
import com.velriro.model.LyricLine
import com.velriro.model.Lyrics
import com.velriro.model.MusicSourceType
import com.velriro.model.Song
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The local data jobs (J10-J13, accounts, lyric cache) on a real Room database and DataStore. */
@RunWith(RobolectricTestRunner::class)
class LocalDataTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val db = Room.inMemoryDatabaseBuilder(app, MusicDatabase::class.java).build()
    private val repo = MusicRepository(db.playlistDao(), db.favoriteDao(), db.historyDao())
    /**
     * Equal ids give equal songs, so duplicates compare equal; coverUrl and extra are checked to
     * survive storage.
     */
    private fun song(id: String) = Song(MusicSourceType.NETEASE, id, "歌$id", "歌手", coverUrl = "https://c/$id.jpg", extra = mapOf("arId" to "7"))

    @After fun close() = db.close()

    @Test
    fun localPlaylists() = runBlocking {
        val id = repo.createPlaylist("跑步", listOf(song("1"), song("2")))
        // Song 3 appears twice in the append but once in the result: duplicates are dropped and
        // the order is kept.
        repo.appendSongs(id, listOf(song("3"), song("3"), song("4")))
        assertEquals(listOf("1", "2", "3", "4"), repo.observePlaylistSongs(id).first().map { it.id })
        val listed = repo.observeLocalPlaylists().first().single()
        // The listed playlist's cover is its first song's cover.
        assertEquals("跑步" to "https://c/1.jpg", listed.name to listed.coverUrl)
        assertEquals(mapOf("arId" to "7"), listed.songs.first().extra)
        // Removal is by mediaId, not by the plain id.
        repo.removeSongFromPlaylist(id, song("2").mediaId)
        assertEquals(listOf("1", "3", "4"), repo.observePlaylistSongs(id).first().map { it.id })
        repo.deletePlaylist(id)
        assertTrue(repo.observeLocalPlaylists().first().isEmpty())
        assertTrue(repo.observePlaylistSongs(id).first().isEmpty())
    }

    @Test
    fun favourites() = runBlocking {
        assertTrue(repo.toggleFavorite(song("1")))
        assertEquals(listOf(song("1")), repo.observeFavorites().first())
        // Favourite ids take the source:id form, e.g. netease:1.
        assertEquals(setOf("netease:1"), repo.observeFavoriteIds().first())
        // A second toggle removes the favourite and returns false.
        assertFalse(repo.toggleFavorite(song("1")))
        assertTrue(repo.observeFavorites().first().isEmpty())
    }

    @Test
    fun historyCountsPlaysNewestFirst() = runBlocking {
        repo.recordPlay(song("1"))
        // The sleeps keep the three plays from landing on the same instant, so newest-first
        // ordering is well defined.
        Thread.sleep(5)
        repo.recordPlay(song("2"))
        Thread.sleep(5)
        repo.recordPlay(song("1"))
        // Song 1, replayed last, comes first and is listed once; its row counts both plays.
        assertEquals(listOf("1", "2"), repo.observeHistory().first().map { it.id })
        assertEquals(2, db.historyDao().get("netease:1")!!.playCount)
        repo.removeHistory("netease:2")
        assertEquals(listOf("1"), repo.observeHistory().first().map { it.id })
        repo.clearHistory()
        assertTrue(repo.observeHistory().first().isEmpty())
    }

    @Test
    fun searchHistoryKeepsNewestTwelveIgnoringCase() = runBlocking {
        val settings = SettingsStore(app)
        (1..13).forEach { settings.addSearchHistory("词$it") }
        settings.addSearchHistory("  ")
        settings.addSearchHistory("jay")
        settings.addSearchHistory("JAY")
        val history = settings.searchHistory.first()
        assertEquals(12, history.size)
        assertEquals(listOf("JAY", "词13", "词12"), history.take(3))
        settings.clearSearchHistory()
        assertTrue(settings.searchHistory.first().isEmpty())
    }

    @Test
    fun accountsAndLyricCache() = runBlocking {
        val accounts = AccountStore(app)
        accounts.awaitLoaded() // see AppRule.signIn
        accounts.save(Account(MusicSourceType.NETEASE, "42", "小明", cookie = "MUSIC_U=abc"))
        // first with a predicate skips the store's initial empty emission.
        assertEquals("小明", accounts.accounts.first { it.isNotEmpty() }[MusicSourceType.NETEASE]?.nickname)
        assertEquals("MUSIC_U=abc", accounts.neteaseCookie.first { it != null })
        accounts.remove(MusicSourceType.NETEASE)
        assertTrue(accounts.accounts.first { it.isEmpty() }.isEmpty())

        // The line text holds a newline, to check that it survives the disk round trip.
        val lyrics = Lyrics(lines = listOf(LyricLine(1000, "一\n二")), translation = listOf(LyricLine(1000, "one")))
        val key = LyricCache.keyOf(song("9"))
        LyricCache(app).put(key, lyrics)
        assertEquals(lyrics, LyricCache(app).get(key)) // a new cache reads it back from disk
    }
}
