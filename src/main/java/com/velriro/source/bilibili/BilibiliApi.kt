package com.velriro.source.bilibili

import android.text.Html
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.velriro.source.getText
import java.io.IOException
import java.net.URLEncoder
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/**
 * api.bilibili.com: video search, a video's parts (pagelist) and its DASH audio (playurl).
 * Each answer is read straight from its JSON: {"code": 0, "data": ...}, where a code other than 0 is
 * an error whose text is in "message".
 */
@Singleton
class BilibiliApi @Inject constructor(
    @Named("plain") private val client: OkHttpClient,
) {
    private val headers = mapOf("Referer" to "https://www.bilibili.com/")

    private suspend fun data(url: String): JsonObject = withContext(Dispatchers.IO) {
        val root = JsonParser.parseString(client.getText(url, headers)).asJsonObject
        if (root["code"]?.asInt != 0) throw IOException(root["message"]?.asString ?: "B站接口错误")
        root
    }

    /**
     * [page] is 1-based. Titles carry <em class="keyword"> marks and HTML entities, covers are
     * protocol-relative ("//i0.hdslb.com/..."), and duration is "m:ss" (or "h:mm:ss").
     */
    suspend fun searchVideos(keyword: String, page: Int, pageSize: Int): List<BiliVideo> {
        val root = data("https://api.bilibili.com/x/web-interface/search/type?search_type=video" +
            "&keyword=${URLEncoder.encode(keyword, "UTF-8")}&page=$page&page_size=$pageSize")
        val result = root.getAsJsonObject("data")?.get("result")?.takeIf { it.isJsonArray } ?: return emptyList()
        return result.asJsonArray.map { it.asJsonObject }.map { v ->
            val pic = v["pic"]?.asString.orEmpty()
            BiliVideo(
                aid = v["aid"]?.asLong ?: 0L,
                bvid = v["bvid"].asString,
                cid = 0L,
                title = Html.fromHtml(v["title"]?.asString.orEmpty(), Html.FROM_HTML_MODE_LEGACY).toString(),
                author = v["author"]?.asString.orEmpty(),
                coverUrl = if (pic.startsWith("//")) "https:$pic" else pic,
                durationSec = v["duration"]?.asString.orEmpty().split(":")
                    .fold(0) { acc, part -> acc * 60 + (part.toIntOrNull() ?: 0) },
            )
        }
    }

    /** The cid of the video's first part. */
    suspend fun firstCid(bvid: String): Long =
        data("https://api.bilibili.com/x/player/pagelist?bvid=$bvid")
            .getAsJsonArray("data")?.firstOrNull()?.asJsonObject?.get("cid")?.asLong
            ?: throw IOException("B站视频没有分P")

    /** The DASH audio stream of the highest bandwidth (fnval=16 asks for DASH); null when there is none. */
    suspend fun audioUrl(bvid: String, cid: Long): String? =
        data("https://api.bilibili.com/x/player/playurl?bvid=$bvid&cid=$cid&fnval=16")
            .getAsJsonObject("data")?.getAsJsonObject("dash")?.getAsJsonArray("audio")
            ?.map { it.asJsonObject }?.maxByOrNull { it["bandwidth"]?.asLong ?: 0L }
            ?.let { (it["baseUrl"] ?: it["base_url"])?.asString }
}
