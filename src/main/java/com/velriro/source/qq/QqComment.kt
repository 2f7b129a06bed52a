/*
 * Loads one page of a QQ Music song's comments by posting JSON batches to the musicu.fcg endpoint.
 * page first resolves the songmid to a numeric id with a song-detail request. It then asks for the
 * newest comments as req_0 and, on page 0 only, for hot comments as req_1 in the same call.
 * Responses are read with the JsonObject helpers here, which turn missing or wrongly typed fields
 * into null. The results are mapped to Comment objects inside a CommentPage, and the blocking
 * network work runs on Dispatchers.IO.
 */
package com.velriro.source.qq

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.velriro.model.Comment
import com.velriro.model.CommentSource
import com.velriro.source.netease.CommentPage
import java.io.IOException
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** 抽成便捷扩展: 类型安全地从 JsonObject 取子对象/数组 */
internal fun JsonObject.obj(key: String): JsonObject? = JsonElementParser.objOf(get(key))
/**
 * Returns the array under key, or null when the key is missing or holds another JSON type.
 */
internal fun JsonObject.arr(key: String): JsonArray? = get(key)?.let { if (it.isJsonArray) it.asJsonArray else null }

/**
 * Only primitives are read, and a failed conversion becomes null instead of throwing.
 */
private fun JsonElement.stringOf(): String? =
    if (isJsonPrimitive) runCatching { asString }.getOrNull() else null

/**
 * Tries the keys in order and returns the first that reads as a string, so stringOf("CmId",
 * "SeqNo") falls back to SeqNo when CmId is absent.
 */
private fun JsonObject.stringOf(vararg keys: String): String? =
    keys.firstNotNullOfOrNull { k ->
        get(k)?.let { e -> if (e.isJsonPrimitive) runCatching { e.asString }.getOrNull() else null }
    }

/**
 * A value that cannot convert to Int is skipped like a missing key, so a later key can still
 * supply the number.
 */
internal fun JsonObject.intOf(vararg keys: String): Int? =
    keys.firstNotNullOfOrNull { k ->
        get(k)?.let { e -> if (e.isJsonPrimitive) runCatching { e.asInt }.getOrNull() else null }
    }

internal fun JsonObject.longOf(vararg keys: String): Long? =
    keys.firstNotNullOfOrNull { k ->
        get(k)?.let { e -> if (e.isJsonPrimitive) runCatching { e.asLong }.getOrNull() else null }
    }

/**
 * QQ 音乐歌曲评论（musicu.fcg 的 music.globalComment.CommentRead，免登录）。
 *
 * The comment service keys a song by its numeric id, so the songmid is looked up first through the
 * song-detail module.
 */
@Singleton
class QqComment @Inject constructor(
    @Named("plain") private val client: OkHttpClient,
) {
    /**
     * Used both to quote songMid as a JSON string literal and to parse every response.
     */
    private val gson = Gson()

    /** [index] is the 0-based page; hot comments come with page 0 only. */
    suspend fun page(songMid: String, index: Int, size: Int): CommentPage = withContext(Dispatchers.IO) {
        // gson.toJson turns songMid into a quoted, escaped JSON string before it is placed in the
        // hand-built body.
        val detail = post("""{"req_0":{"module":"music.pf_song_detail_svr","method":"get_song_detail_yqq","param":{"song_type":0,"song_mid":${gson.toJson(songMid)}}},"comm":{"format":"json","ct":24,"cv":0}}""")
        // A missing track id aborts the page with an IOException before any comment request is
        // sent.
        val songId = detail.obj("req_0")?.obj("data")?.obj("track_info")?.longOf("id")
            ?: throw IOException("QQ 音乐没有这首歌")
        // BizId carries the numeric id as a string, and LastCommentSeqNo is always sent empty.
        fun req(method: String, num: Int, page: Int) =
            """{"module":"music.globalComment.CommentRead","method":"$method","param":{"BizType":1,"BizId":"$songId","LastCommentSeqNo":"","PageSize":$num,"PageNum":$page,"PicEnable":1}}"""
        // On page 0 this adds a second module with a leading comma, giving two keys in one body;
        // later pages send only req_0.
        val hotReq = if (index == 0) ""","req_1":${req("GetHotCommentList", HOT_SIZE, 0)}""" else ""
        // The caller's size and 0-based index are passed unchanged as PageSize and PageNum.
        val root = post("""{"req_0":${req("GetNewCommentList", size, index)}$hotReq,"comm":{"format":"json","ct":24,"cv":0}}""")
        // The error code from req_0 goes into the message and prints as null when it is absent.
        val list = root.obj("req_0")?.obj("data")?.obj("CommentList")
            ?: throw IOException("QQ 评论加载失败（错误码 ${root.obj("req_0")?.intOf("code")}）")
        val comments = list.comments(hot = false)
        // Without Total, the count falls back to this page's size, so 20 comments at index 0 with
        // size 20 give more = false.
        val total = list.intOf("Total") ?: comments.size
        // more checks whether the items through this page fall short of the total: index 1, size
        // 20 and Total 45 give 40 < 45, so true.
        CommentPage(
            total = total,
            hot = root.obj("req_1")?.obj("data")?.obj("CommentList")?.comments(hot = true).orEmpty(),
            comments = comments,
            more = (index + 1) * size < total,
        )
    }

    /**
     * Non-object entries are dropped, missing text becomes empty and missing numbers become zero,
     * and every Comment gets the same hot flag.
     */
    private fun JsonObject.comments(hot: Boolean): List<Comment> =
        arr("Comments")?.mapNotNull { JsonElementParser.objOf(it) }.orEmpty().map { c ->
            Comment(
                id = c.stringOf("CmId", "SeqNo").orEmpty(),
                source = CommentSource.QQ,
                userName = c.get("Nick")?.stringOf().orEmpty(),
                avatarUrl = c.get("Avatar")?.stringOf().orEmpty(),
                content = c.get("Content")?.stringOf().orEmpty(),
                likeCount = c.intOf("PraiseNum") ?: 0,
                // PubTime is in seconds
                createdMs = (c.longOf("PubTime") ?: 0L) * 1000,
                hot = hot,
            )
        }

    /**
     * Blocks on the network, so callers must be off the main thread, as page is with
     * Dispatchers.IO.
     */
    private fun post(json: String): JsonObject {
        val req = Request.Builder().url("https://u.y.qq.com/cgi-bin/musicu.fcg")
            .post(json.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .header("Referer", "https://y.qq.com/")
            .build()
        // use closes the response, and a null body becomes an empty string, which Gson parses to
        // null and which then raises the IOException below.
        val body = client.newCall(req).execute().use { it.body?.string() }.orEmpty()
        // Malformed JSON or a non-object top level is caught here and reported as the same
        // IOException.
        return runCatching { gson.fromJson(body, JsonObject::class.java) }.getOrNull()
            ?: throw IOException("QQ 评论响应异常")
    }

    private companion object {
        /** 热评只取首页这些条 */
        const val HOT_SIZE = 15
    }
}
