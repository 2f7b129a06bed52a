/*
 * Tests QqMusicSource and QqComment against QQ hosts answered by StandIn, sharing one plain client
 * and an AccountStore. Search is checked through its fallbacks by marking endpoints down in
 * StandIn.state under qq.down and reading StandIn.seen. Song URLs are downloaded and checked for a
 * RIFF header, and lyrics are compared with the catalogue's LRC. Playlists need an account saved
 * in AccountStore and fail again after logout.
 */
package com.velriro.source.qq

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.velriro.data.AccountStore
import com.velriro.di.AppModule_ProvidePlainOkHttpFactory
import com.velriro.lyrics.LrcParser
import com.velriro.model.Account
import com.velriro.model.CommentSource
import com.velriro.model.MusicSourceType
import com.velriro.model.Playlist
import com.velriro.model.Song
import com.velriro.stubs.Catalogue
import com.velriro.stubs.StandIn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QqMusicSourceTest {
    private val standIn = StandIn.install()
    private val plain = AppModule_ProvidePlainOkHttpFactory.providePlainOkHttp()
    private val accounts = AccountStore(ApplicationProvider.getApplicationContext<Application>())
    private val qq = QqMusicSource(plain, accounts)

    /**
     * True when the URL downloads to bytes that start with RIFF, the WAV header.
     */
    private fun isWav(url: String) =
        plain.newCall(Request.Builder().url(url).build()).execute().use { String(it.body!!.bytes(), 0, 4) == "RIFF" }

    @Test
    fun aKeywordFindsItsSongsThroughEachSearchForm() = runBlocking {
        val jay = listOf("晴天", "稻香", "夜曲")
        assertEquals(jay, qq.search("周杰伦").map { it.title })
        try {
            // qq.down lists the endpoints to fail. With cgi-search down the search goes to
            // smartbox_new.fcg, and with both down it goes to client_search_cp; each still yields
            // the same three titles.
            standIn.state["qq.down"] = setOf("cgi-search")
            assertEquals(jay, qq.search("周杰伦").map { it.title })
            assertTrue(standIn.seen.last().contains("/smartbox_new.fcg"))
            standIn.state["qq.down"] = setOf("cgi-search", "smartbox")
            assertEquals(jay, qq.search("周杰伦").map { it.title })
            assertTrue(standIn.seen.last().contains("/client_search_cp"))
        } finally {
            // Clearing qq.down in finally means later requests and tests see every endpoint up,
            // even when an assertion fails.
            standIn.state.remove("qq.down")
        }
        // Page 1 for this keyword is empty, since all three songs fit on page 0.
        assertTrue(qq.search("周杰伦", page = 1).isEmpty())
    }

    @Test
    fun songUrlsPlayAndASongWithoutFullRightsGetsThePreview() = runBlocking {
        val full = qq.getSongUrl(qq.search("晴天").single())!!
        // A full-rights URL uses HTTPS and has /M500 in its path.
        assertTrue(full, full.startsWith("https://") && "/M500" in full && isWav(full))
        // QQ names its 30 s previews RS02…
        val preview = qq.getSongUrl(qq.search("夜曲").single())!!
        assertTrue(preview, "/RS02" in preview && isWav(preview))
        // A mid that QQ doesn't have gives null, unlike the empty string NeteaseMusicSource
        // returns.
        assertNull(qq.getSongUrl(Song(MusicSourceType.QQ, "000NotOnQq000", "后来", "刘若英")))
    }

    @Test
    fun lyricsParse() = runBlocking {
        val song = Catalogue.data.song("qingtian")
        val lyrics = qq.getLyrics(qq.search("晴天").single())
        assertEquals(LrcParser.parse(song.lrc!!), lyrics.lines)
        assertEquals(LrcParser.parse(song.tlrc!!), lyrics.translation)
        assertTrue(lyrics.lines.isNotEmpty())
    }

    @Test
    fun aSignedInAccountListsItsPlaylistsAndTheirSongs() = runBlocking {
        // Without an account the list is empty rather than an error.
        assertTrue(qq.getUserPlaylists().isEmpty())
        val user = Catalogue.data.user("qq", "20002")!!
        // awaitLoaded, save, then wait for the flow to show QQ, so the source reads the new
        // account.
        accounts.awaitLoaded() // see AppRule.signIn
        accounts.save(Account(MusicSourceType.QQ, user.id, user.nickname, cookie = user.cookie!!))
        accounts.accounts.first { MusicSourceType.QQ in it }

        val lists = qq.getUserPlaylists()
        assertEquals(listOf("QQ听众的歌单"), lists.map { it.name })
        assertEquals(listOf("晴天", "夜曲", "平凡之路"), qq.getPlaylistDetail(lists.single()).map { it.title })
        // 我喜欢的: the entry the playlist screen adds, loaded by dirid 201
        val liked = Playlist("201", "我喜欢的", source = MusicSourceType.QQ)
        assertEquals(listOf("稻香", "孤勇者"), qq.getPlaylistDetail(liked).map { it.title })

        // logout removes the QQ account; once the flow drops it, loading 我喜欢的 fails.
        qq.logout()
        accounts.accounts.first { MusicSourceType.QQ !in it }
        assertTrue(runCatching { qq.getPlaylistDetail(liked) }.isFailure)
    }

    @Test
    fun commentsPage() = runBlocking {
        val comments = QqComment(plain)
        val mid = Catalogue.data.song("qingtian").ids.getValue("qq")
        // Paged by index with size 1: page 0 holds the hot comment and one regular comment with
        // total 2, and page 1 holds the other one with more false.
        val first = comments.page(mid, index = 0, size = 1)
        assertEquals(listOf("q701"), first.hot.map { it.id })
        assertTrue(first.more && first.total == 2)
        val second = comments.page(mid, index = 1, size = 1)
        assertEquals(listOf("好听。", "QQ音乐里的晴天评论。"), (first.comments + second.comments).map { it.content })
        assertEquals(CommentSource.QQ, second.comments.single().source)
        assertFalse(second.more)
        assertTrue(second.hot.isEmpty())
    }
}
