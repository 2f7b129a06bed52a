/*
 * Tests two sources outside the UI. The NetEase API is built from the app module's provider
 * factories together with SettingsStore, and pointAt changes the server address it follows.
 * Search, songUrl and a download of the returned URL are then checked, and StandIn.seen shows
 * which path a later request hit. LocalMusicSource is checked over a MusicRepository backed by an
 * in-memory Room database.
 */
package com.velriro.source

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.velriro.data.SettingsStore
import com.velriro.db.MusicDatabase
import com.velriro.db.MusicRepository
import com.velriro.di.AppModule_ProvideNeteaseApiFactory
import com.velriro.di.AppModule_ProvidePlainOkHttpFactory
import com.velriro.model.MusicSourceType
import com.velriro.model.Playlist
import com.velriro.model.Song
import com.velriro.stubs.StandIn
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NeteaseApiAndLocalTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Stores the URL, then polls currentServerUrl every 10 ms for up to 5 s until it reads back
     * the new value; on timeout it returns without failing.
     */
    private fun SettingsStore.pointAt(url: String) {
        runBlocking { setServerUrl(url) }
        val deadline = System.currentTimeMillis() + 5_000
        while (currentServerUrl != url && System.currentTimeMillis() < deadline) Thread.sleep(10)
    }

    @Test
    fun neteaseApiFollowsTheServerAddressAndItsUrlsPlay() = runBlocking {
        val standIn = StandIn.install()
        val plain = AppModule_ProvidePlainOkHttpFactory.providePlainOkHttp()
        val settings = SettingsStore(app)
        val api = AppModule_ProvideNeteaseApiFactory.provideNeteaseApi(plain, settings)
        settings.pointAt(standIn.apiBaseUrl)

        // The raw API returns four names here, 晴天 (伴奏) included; NeteaseMusicSource.search in
        // NeteaseSourceTest expects it filtered out.
        val found = api.search("周杰伦").result!!.songs!!.map { it.name }
        assertEquals(listOf("晴天", "稻香", "夜曲", "晴天 (伴奏)"), found)
        assertTrue(api.search("不存在的歌").result!!.songs!!.isEmpty())

        val url = api.songUrl("186016").data!!.single().url!!
        assertTrue(url, url.startsWith("https://") && !url.contains("127.0.0.1"))
        // Downloading the URL must give bytes that start with RIFF, the WAV header, so the URL is
        // playable and not only well formed.
        val bytes = plain.newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }
        assertEquals("RIFF", String(bytes, 0, 4))

        // With /v2 appended the search may fail, so runCatching ignores the outcome. Only the last
        // path in StandIn.seen is checked: it carries the keyword percent-encoded, with type 1,
        // limit 30 and offset 0.
        settings.pointAt(standIn.apiBaseUrl + "/v2")
        runCatching { api.search("晴天") }
        assertTrue(standIn.seen.last().endsWith("/v2/search?keywords=%E6%99%B4%E5%A4%A9&type=1&limit=30&offset=0"))
    }

    @Test
    fun localSourceSearchesTheLibraryAndPlaysItsSongs() = runBlocking {
        // Each test gets a fresh in-memory database, which is closed at the end.
        val db = Room.inMemoryDatabaseBuilder(app, MusicDatabase::class.java).build()
        val repo = MusicRepository(db.playlistDao(), db.favoriteDao(), db.historyDao())
        val local = LocalMusicSource(repo)
        val qingtian = Song(MusicSourceType.QQ, "m1", "晴天", "周杰伦")
        val mine = Song(MusicSourceType.LOCAL, "f1", "自录小曲", "我", playUrl = "https://cdn.example/f1.wav")
        // One playlist holds both songs; only qingtian is made a favorite.
        val id = repo.createPlaylist("收藏夹", listOf(qingtian, mine))
        repo.toggleFavorite(qingtian)

        // Search matches the artist (周杰伦) and the title (小曲); a blank query returns nothing.
        assertEquals(listOf(qingtian), local.search("周杰伦"))
        assertEquals(listOf(mine.copy(playUrl = null)), local.search("小曲")) // stream links are not stored
        assertTrue(local.search(" ").isEmpty())
        // Given the song object itself, getSongUrl returns its playUrl.
        assertEquals("https://cdn.example/f1.wav", local.getSongUrl(mine))
        assertEquals(listOf("收藏夹"), local.getUserPlaylists().map { it.name })
        // The playlist detail keeps insertion order: m1, then f1.
        assertEquals(listOf("m1", "f1"), local.getPlaylistDetail(Playlist(id, "收藏夹")).map { it.id })
        db.close()
    }
}
