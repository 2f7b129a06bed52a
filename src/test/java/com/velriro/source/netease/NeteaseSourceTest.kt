/*
 * Runs the NetEase classes over one NeteaseDirect on the plain client, against hosts answered by
 * StandIn. Tests that need a user call logIn, which saves a NETEASE account into AccountStore and
 * waits until the accounts flow shows it; logOut removes it afterwards. Stateful flows are checked
 * in sequence: QR polling steps from waiting through scanned to success, and captcha codes are
 * read from StandIn.state. Comments are posted, liked and deleted, so the list ends as it began.
 */
package com.velriro.source.netease

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.velriro.data.AccountStore
import com.velriro.data.SettingsStore
import com.velriro.di.AppModule_ProvideNeteaseApiFactory
import com.velriro.di.AppModule_ProvidePlainOkHttpFactory
import com.velriro.model.Account
import com.velriro.model.MusicSourceType
import com.velriro.model.Playlist
import com.velriro.model.Song
import com.velriro.stubs.StandIn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The NetEase jobs (J14-J25) through the app's own classes against the stand-in of NetEase's hosts. */
@RunWith(RobolectricTestRunner::class)
class NeteaseSourceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * StandIn.install runs for each test instance, before the clients below are built.
     */
    private val standIn = StandIn.install()
    private val plain = AppModule_ProvidePlainOkHttpFactory.providePlainOkHttp()
    private val direct = NeteaseDirect(plain)
    /**
     * Lazy, so AccountStore and the source that reads it are built only by tests that use them.
     */
    private val accounts by lazy { AccountStore(app) }
    private val source by lazy {
        NeteaseMusicSource(direct, AppModule_ProvideNeteaseApiFactory.provideNeteaseApi(plain, SettingsStore(app)), accounts)
    }
    private val auth = NeteaseAuth(direct)
    /**
     * logIn saves this cookie, and importCookie is fed it too.
     */
    private val userCookie = "MUSIC_U=standin-netease-10001; __csrf=standincsrf10001; uid=10001"

    /**
     * Set by logIn, so logOut touches the store only when a test saved an account.
     */
    private var loggedIn = false

    private suspend fun logIn() {
        loggedIn = true
        accounts.awaitLoaded() // see AppRule.signIn
        accounts.save(Account(MusicSourceType.NETEASE, "10001", "星空听众", cookie = userCookie))
        // first suspends until the flow emits a map holding this cookie, so later calls read the
        // new account.
        accounts.accounts.first { it[MusicSourceType.NETEASE]?.cookie == userCookie }
    }

    /** The accounts' DataStore outlives the test in this JVM: leave no account behind for other tests. */
    @After
    fun logOut() = runBlocking {
        // The second wait holds until the flow no longer lists NETEASE.
        if (loggedIn) accounts.remove(MusicSourceType.NETEASE)
        if (loggedIn) accounts.accounts.first { MusicSourceType.NETEASE !in it }
    }

    @Test
    fun searchPlayAndLyrics() = runBlocking {
        // the accompaniment ("伴奏") is filtered out as not mainstream
        assertEquals(listOf("晴天", "稻香", "夜曲"), source.search("周杰伦").map { it.title })
        // Page index 1 with limit 2 yields only 夜曲.
        assertEquals(listOf("夜曲"), source.search("周杰伦", page = 1, limit = 2).map { it.title })
        assertTrue(source.search("不存在的歌").isEmpty())

        val qingtian = source.search("晴天").first()
        // The artist and album ids are kept in extra; album 18903 is loaded again in
        // discoverPlaylistsAlbumAndArtist.
        assertEquals(mapOf("arId" to "6452", "alId" to "18903"), qingtian.extra)
        val url = source.getSongUrl(qingtian)
        val bytes = plain.newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }
        assertEquals("RIFF", String(bytes, 0, 4))
        // With no rights the URL is the empty string, not null.
        assertEquals("", source.getSongUrl(Song(MusicSourceType.NETEASE, "1901371647", "孤勇者", "陈奕迅"))) // no rights

        val lyrics = source.getLyrics(qingtian)
        // The lyric line is looked up by time (1000 ms). The translation is a separate list, and
        // it is empty for 稻香.
        assertEquals("故事的小黄花", lyrics.lines.first { it.timeMs == 1000L }.text)
        assertEquals("The little yellow flower of the story", lyrics.translation.first().text)
        assertTrue(source.getLyrics(source.search("稻香").first()).translation.isEmpty())
    }

    @Test
    fun qrLoginWaitsScansAndSucceeds() = runBlocking {
        // An anonymous token is fetched before asking for a unikey; that key feeds both the QR
        // content and every poll.
        auth.ensureAnonymousToken()
        val key = auth.getUnikey()!!
        val qr = auth.generateQr(auth.qrContent(key))!!
        // The generated image is square and wider than 100 px.
        assertTrue(qr.width > 100 && qr.width == qr.height)

        // Each poll advances one step: Waiting, Scanned, then Success with a cookie; polling the
        // used key again gives Expired.
        assertEquals(NeteaseQrStatus.Waiting, auth.poll(key, null))
        assertEquals(NeteaseQrStatus.Scanned, auth.poll(key, null))
        val cookie = (auth.poll(key, null) as NeteaseQrStatus.Success).cookie
        assertEquals(NeteaseProfile(10001, "星空听众", "https://p1.music.126.net/standin/u10001.jpg"), auth.fetchProfile(cookie))
        assertEquals(NeteaseQrStatus.Expired, auth.poll(key, null)) // a used key is gone
        // A MUSIC_A visitor cookie gets no profile.
        assertEquals(null, auth.fetchProfile("MUSIC_A=visitor"))
    }

    @Test
    fun captchaLoginAndCookieImport() = runBlocking {
        val phone = "13800000000"
        assertTrue(auth.sendCaptcha(phone).success)
        // The code that was sent is read from StandIn.state, and the wrong code is chosen so that
        // it differs from it.
        val code = standIn.state["netease.sms.$phone"] as String
        val wrong = auth.loginByCaptcha(phone, if (code == "1234") "4321" else "1234", null)
        assertEquals(false to "验证码错误", wrong.success to wrong.message)
        val ok = auth.loginByCaptcha(phone, code, null)
        assertTrue(ok.success)
        assertEquals("星空听众", ok.profile?.nickname)
        // The MUSIC_U value is pulled from the login cookie with a regex and compared.
        assertEquals("standin-netease-10001", Regex("MUSIC_U=([^;]+)").find(ok.cookie)?.groupValues?.get(1))
        // A three-digit phone number is refused.
        assertFalse(auth.sendCaptcha("123").success)

        // importCookie accepts a header-style line with a Cookie: prefix and a trailing newline,
        // or a bare MUSIC_U value; an unknown token fails with the invalid-or-expired message.
        val imported = auth.importCookie("Cookie: $userCookie\n")
        assertEquals(true to 10001L, imported.success to imported.profile?.userId)
        assertTrue(auth.importCookie("standin-netease-10001").success) // a bare MUSIC_U value
        val madeUp = auth.importCookie("MUSIC_U=made-up-token")
        assertEquals(false to "Cookie 无效或已过期", madeUp.success to madeUp.message)
    }

    @Test
    fun loggedInListsAndSubscription() = runBlocking {
        logIn()
        // With the account saved, these calls go out with the user's cookie from AccountStore.
        assertEquals(listOf("星空听众喜欢的音乐", "跑步歌单"), source.getUserPlaylists().map { it.name })
        assertEquals(listOf("晴天", "平凡之路"), source.likedSongs().map { it.title })
        assertEquals(listOf("平凡之路", "后来", "晴天"), source.dailyRecommend().map { it.title })
        assertEquals(listOf("稻香", "夜曲"), source.personalFm().map { it.title })
        assertEquals(listOf("稻香", "孤勇者"), source.getPlaylistDetail(Playlist("700002", "跑步歌单")).map { it.title })

        val discover = NeteaseDiscover(direct, accounts)
        // Subscribing, then reading the playlist, shows subscribed true and a count of 42;
        // unsubscribing clears the flag.
        assertTrue(discover.setSubscribed("3778679", true))
        assertEquals(true to 42L, discover.playlistFull("3778679", userCookie)!!.let { it.subscribed to it.subscribedCount })
        assertTrue(discover.setSubscribed("3778679", false))
        assertFalse(discover.playlistFull("3778679", userCookie)!!.subscribed)
    }

    @Test
    fun discoverPlaylistsAlbumAndArtist() = runBlocking {
        val discover = NeteaseDiscover(direct, accounts)
        // Toplists are grouped by their group in first-seen order, which gives four groups.
        val groups = discover.toplists(null).groupBy({ it.group }, { it.name })
        assertEquals(listOf("官方榜", "特色榜", "全球榜", "其他"), groups.keys.toList())
        assertEquals(listOf("飙升榜", "新歌榜"), groups["官方榜"])
        assertEquals(listOf("华语", "流行", "民谣"), discover.categories().map { it.name })

        // With a page size of 2, offset 0 gives two playlists and more true, and offset 2 gives
        // the last one and more false.
        val first = discover.squarePlaylists("华语", 2, 0, null)
        assertEquals(listOf("华语经典：周杰伦精选", "华语流行十年") to true, first.playlists.map { it.name } to first.more)
        assertEquals(listOf("夜晚的钢琴") to false, discover.squarePlaylists("华语", 2, 2, null).let { p -> p.playlists.map { it.name } to p.more })
        assertEquals(30, discover.squarePlaylists("", 30, 0, null).playlists.size) // blank is "all": a full page

        val full = discover.playlistFull("3778678", null)!!
        // The playlist reports 6 tracks and returns all 6; morePlaylistSongs from offset 4 then
        // gives the last two.
        assertEquals(Triple("星空听众", 6, 6), Triple(full.creatorName, full.trackCount, full.songs.size))
        assertEquals(listOf("平凡之路", "孤勇者"), discover.morePlaylistSongs("3778678", offset = 4, cookie = null).map { it.name })

        val entity = NeteaseEntity(direct)
        val album = entity.album("18903", null)!!
        assertEquals(Triple("叶惠美", "周杰伦", listOf("晴天", "晴天 (伴奏)")), Triple(album.name, album.artistName, album.songs.map { it.name }))
        // An unknown album id gives null rather than throwing.
        assertEquals(null, entity.album("1", null))
        assertEquals("周杰伦" to 4, entity.artist("6452")!!.let { it.name to it.albumCount })
        // The artist has 4 albums: size 3 at offset 0 gives three and more true, and offset 3
        // gives the last one and more false.
        val page1 = entity.artistAlbums("6452", 3, 0, null)
        assertEquals(listOf("魔杰座", "周杰伦演唱会", "十一月的萧邦") to true, page1.albums.map { it.name } to page1.more)
        val page2 = entity.artistAlbums("6452", 3, 3, null)
        assertEquals(listOf("叶惠美") to false, page2.albums.map { it.name } to page2.more)
    }

    @Test
    fun commentsPageByOffsetAndTimePostLikeDelete() = runBlocking {
        logIn()
        val comments = NeteaseComment(direct, accounts)
        // Offset paging with limit 2 gives one hot comment and the newest two, 9004 then 9003.
        val first = comments.resourcePage("186016", offset = 0, limit = 2)
        assertEquals(listOf("9001"), first.hot.map { it.id })
        assertEquals(listOf("9004", "9003"), first.comments.map { it.id })
        assertTrue(first.more && first.total >= 4)
        // Passing the last comment's createdMs pages by time and returns the older 9002 and 9001,
        // with no hot list.
        val byTime = comments.resourcePage("186016", offset = 0, limit = 50, cursorTime = first.comments.last().createdMs)
        assertEquals(listOf("9002", "9001"), byTime.comments.map { it.id })
        assertTrue(byTime.hot.isEmpty())

        // The text is trimmed before posting; no parent is given here, unlike the reply below.
        val posted = comments.postComment("186016", "  第一次听就爱上了  ", "", 0L) as PostResult.Success
        assertEquals("第一次听就爱上了" to "星空听众", posted.comment!!.content to posted.comment!!.userName)
        // The reply passes the posted commentId and user 10001, and its beReplied holds the
        // parent's text.
        val reply = comments.postComment("186016", "同感", posted.commentId, 10001L) as PostResult.Success
        assertEquals("第一次听就爱上了", reply.comment!!.beReplied.single().content)
        // Newest first: the reply comes before the post at the head of page 0.
        assertEquals(listOf(reply.commentId, posted.commentId), comments.resourcePage("186016", 0, 2).comments.map { it.id })
        // A comment one character over MAX_COMMENT_LEN is refused.
        assertTrue(comments.postComment("186016", "长".repeat(MAX_COMMENT_LEN + 1), "", 0L) is PostResult.Failure)

        assertTrue(comments.setLike("186016", "9002", liked = true))
        // After the like, 9002 reads as liked with a likeCount of 321.
        assertTrue(comments.resourcePage("186016", 0, 50).comments.first { it.id == "9002" }.let { it.liked && it.likeCount == 321 })
        assertTrue(comments.setLike("186016", "9002", liked = false))
        assertFalse(comments.resourcePage("186016", 0, 50).comments.first { it.id == "9002" }.liked)

        // Deleting someone else's comment returns false. Once both of the user's own comments are
        // removed, the list is back to the four it started with.
        assertFalse(comments.deleteComment("186016", "9001")) // not one's own
        assertTrue(comments.deleteComment("186016", reply.commentId))
        assertTrue(comments.deleteComment("186016", posted.commentId))
        assertEquals(listOf("9004", "9003", "9002", "9001"), comments.resourcePage("186016", 0, 50).comments.map { it.id })
    }
}
