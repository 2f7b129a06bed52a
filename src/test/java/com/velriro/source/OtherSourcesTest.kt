/*
 * Runs the remaining MusicSource implementations end to end. findsAndPlays searches for a title,
 * checks that an unmatched word returns nothing, and downloads the song's URL expecting a RIFF
 * header. lrc parses the catalogue's own LRC for a song key, so each source's lyrics can be
 * compared line for line. Kuwo is also checked with its JSON lyric request failing, and Kugou's
 * URL response is parsed from raw JSON.
 */
package com.velriro.source

import android.app.Application
import com.google.gson.Gson
import com.velriro.di.AppModule_ProvidePlainOkHttpFactory
import com.velriro.lyrics.LrcParser
import com.velriro.model.LyricLine
import com.velriro.model.Song
import com.velriro.source.bilibili.BilibiliApi
import com.velriro.source.bilibili.BilibiliMusicSource
import com.velriro.source.kugou.KugouMusicSource
import com.velriro.source.kugou.KugouUrlResponse
import com.velriro.source.kugou.firstUrl
import com.velriro.source.kuwo.KuwoMusicSource
import com.velriro.source.migu.MiguMusicSource
import com.velriro.source.qianqian.QianqianMusicSource
import com.velriro.stubs.Catalogue
import java.io.IOException
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Kuwo, Kugou, Migu, Qianqian and Bilibili against the stand-in: search, a URL that plays, lyrics. */
@RunWith(RobolectricTestRunner::class)
class OtherSourcesTest {
    /**
     * One plain OkHttp client from the app module, shared by every source and by the downloads.
     */
    private val plain = AppModule_ProvidePlainOkHttpFactory.providePlainOkHttp()

    /** Finds [title] by [word], checks a word matching nothing finds nothing, and fetches the song's audio. */
    private fun MusicSource.findsAndPlays(word: String, title: String): Song = runBlocking {
        // first throws when no result has exactly this title, which fails the test.
        val song = search(word).first { it.title == title }
        assertTrue(search("不存在的歌").isEmpty())
        val url = getSongUrl(song)!!
        val bytes = plain.newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }
        // url is the assertion message, so a failure names the address.
        assertEquals(url, "RIFF", String(bytes, 0, 4))
        song
    }

    /**
     * Expected lines come from parsing the catalogue's LRC for the key, so sources are compared
     * against LrcParser output.
     */
    private fun lrc(key: String): List<LyricLine> = LrcParser.parse(Catalogue.data.song(key).lrc!!)

    /**
     * getLyrics is suspend, so runBlocking bridges it; only the lines are kept.
     */
    private fun MusicSource.lines(song: Song) = runBlocking { getLyrics(song).lines }

    @Test
    fun kuwoLyricsComeAsJsonOrElseEncrypted() {
        val song = KuwoMusicSource(plain).findsAndPlays("稻香", "稻香")
        assertEquals(lrc("daoxiang"), KuwoMusicSource(plain).lines(song))
        // This client throws IOException for any path containing getlyric; the lyrics must still
        // match, so KuwoMusicSource has to get them through another request.
        val noJson = plain.newBuilder().addInterceptor { chain ->
            if ("getlyric" in chain.request().url.encodedPath) throw IOException("down") else chain.proceed(chain.request())
        }.build()
        assertEquals(lrc("daoxiang"), KuwoMusicSource(noJson).lines(song))
    }

    @Test
    fun kugouSearchesAndPlays() {
        KugouMusicSource(plain).findsAndPlays("孤勇", "孤勇者")
    }

    @Test
    fun kugouUrlIsAStringOrAnArray() {
        // firstUrl takes url as a string, or the first non-empty entry of a url array, or else
        // backup_url; a response with status 2 and no URL gives null.
        fun url(json: String) = Gson().fromJson(json, KugouUrlResponse::class.java).firstUrl()
        assertEquals("http://a", url("""{"status":1,"url":"http://a"}"""))
        assertEquals("http://b", url("""{"status":1,"url":["","http://b"]}"""))
        assertEquals("http://c", url("""{"status":1,"url":[],"backup_url":"http://c"}"""))
        assertNull(url("""{"status":2}"""))
    }

    @Test
    fun miguLyricsFromItsLyricUrl() {
        val migu = MiguMusicSource(plain)
        assertEquals(lrc("houlai"), migu.lines(migu.findsAndPlays("后来", "后来")))
    }

    @Test
    fun qianqianLyricsFromTheTrack() {
        val qianqian = QianqianMusicSource(plain)
        assertEquals(lrc("pingfan"), qianqian.lines(qianqian.findsAndPlays("平凡", "平凡之路")))
    }

    @Test
    fun bilibiliFindsVideosAndPlaysTheirAudio() {
        // The video title differs from the plain song title, so the full title is matched.
        val song = BilibiliMusicSource(BilibiliApi(plain)).findsAndPlays("晴天", "【MV】周杰伦 - 晴天")
        assertEquals(269_000L, song.durationMs)
    }
}
