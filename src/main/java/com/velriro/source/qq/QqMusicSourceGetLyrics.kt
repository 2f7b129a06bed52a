package com.velriro.source.qq

import com.velriro.lyrics.LrcParser
import com.velriro.model.Lyrics
import com.velriro.model.Song
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

suspend fun QqMusicSource.getLyrics(song: Song): Lyrics = withContext(Dispatchers.IO) {
    // The srcId value in extra, when present, is used as the songmid instead of song.id.
    val mid = (song.extra["srcId"] as String?) ?: song.id
    // With no account for this source type there is no cookie, so g_tk stays 5381.
    val account = accountStore.accounts.value[type]
    val cookie = account?.cookie

    // g_tk 由 cookie 中 musickey 计算，没有 musickey 时取初始值 5381
    val musickey = cookie?.let { Regex("musickey=([^;]+)").find(it)?.groupValues?.get(1) }.orEmpty()
    val gtk = if (musickey.isNotBlank()) QqMusicSource.hash33(musickey, 5381) else 5381
    val url = "https://i.y.qq.com/lyric/fcgi-bin/fcg_query_lyric_new.fcg?songmid=$mid&g_tk=$gtk&format=json&inCharset=utf8&outCharset=utf-8&nobase64=1"
    // 请求或解析失败时返回空歌词
    val body = runCatching {
        val r = Request.Builder().url(url).header("Referer", "https://y.qq.com/").build()
        client.newCall(r).execute().body?.string()
    }.getOrNull() ?: return@withContext Lyrics()
    val resp = runCatching { gson.fromJson(body, QqLyricResponse::class.java) }.getOrNull()
        ?: return@withContext Lyrics()
    // A missing lyric or trans field only empties that list; the other is still returned.
    val lines = resp.lyric?.let { LrcParser.parse(it) } ?: emptyList()
    val trans = resp.trans?.let { LrcParser.parse(it) } ?: emptyList()
    Lyrics(lines, trans)
}
