/*
 * Reads and changes a NetEase song's comment thread through eapi calls on NeteaseDirect, each sent
 * with the stored NetEase account cookie. Each public method turns the song id into a thread id by
 * adding a fixed prefix, then reads the reply. resourcePage turns a failed reply into an
 * exception, the like and delete calls return a Boolean, and postComment returns a PostResult. Raw
 * comment JSON becomes Comment objects through the private toComment extension. Each call waits
 * for the account store to finish loading before it reads the cookie.
 */
package com.velriro.source.netease

import com.google.gson.JsonObject
import com.velriro.data.AccountStore
import com.velriro.model.Comment
import com.velriro.model.CommentSource
import com.velriro.model.MusicSourceType
import com.velriro.model.RepliedComment
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Goes before the song id to form the thread id, so song "123" becomes "R_SO_4_123".
 */
private const val THREAD_PREFIX = "R_SO_4_"

/** 单条评论最大长度。 */
const val MAX_COMMENT_LEN = 1000

/**
 * A NetEase song's comments: pages (by offset or by time cursor), likes, deletes, posts and replies.
 * It sends the signed-in account's cookie; callers check the sign-in before liking or posting.
 */
@Singleton
class NeteaseComment @Inject constructor(
    private val direct: NeteaseDirect,
    private val accountStore: AccountStore,
) {
    /** One page; with [cursorTime] > 0, the comments older than it (used when offset paging drifts). */
    suspend fun resourcePage(id: String, offset: Int, limit: Int, cursorTime: Long = 0L): CommentPage {
        val thread = THREAD_PREFIX + id
        val json = direct.eapi("/api/v1/resource/comments/$thread", mapOf(
            "rid" to thread, "offset" to offset, "limit" to limit, "beforeTime" to cursorTime,
        ), cookie()).json
        // Any code other than 200 throws, using the server's message or a fixed fallback when that
        // message is blank.
        if (json.num("code") != 200L) throw IOException(json.text("message").ifBlank { "评论加载失败" })
        // Comments from the hotComments list are marked hot and those from comments are not, so
        // callers can tell the two lists apart.
        return CommentPage(
            total = json.num("total").toInt(),
            hot = json.objects("hotComments").map { it.toComment(hot = true) },
            hotMore = json.flag("moreHot"),
            comments = json.objects("comments").map { it.toComment(hot = false) },
            more = json.flag("more"),
        )
    }

    /**
     * Picks the like or unlike path from liked and returns true only when the call's code is 200.
     */
    suspend fun setLike(id: String, commentId: String, liked: Boolean): Boolean =
        direct.eapi(if (liked) "/api/v1/comment/like" else "/api/v1/comment/unlike",
            mapOf("threadId" to THREAD_PREFIX + id, "commentId" to commentId), cookie()).code == 200

    suspend fun deleteComment(id: String, commentId: String): Boolean =
        direct.eapi("/api/resource/comments/delete",
            mapOf("threadId" to THREAD_PREFIX + id, "commentId" to commentId), cookie()).code == 200

    /** Posts a comment, or a reply to [replyCommentId] when it is not blank. */
    suspend fun postComment(resourceId: String, content: String, replyCommentId: String, replyToUserId: Long): PostResult {
        // Trimming comes before the length check, so leading and trailing whitespace does not
        // count toward the limit.
        val text = content.trim()
        // A 1001-character text fails here without any network call; empty text is not rejected.
        if (text.length > MAX_COMMENT_LEN) return PostResult.Failure("评论不能超过 $MAX_COMMENT_LEN 字")
        val params = mapOf("threadId" to THREAD_PREFIX + resourceId, "content" to text) +
            (if (replyCommentId.isNotBlank()) mapOf("commentId" to replyCommentId) else emptyMap())
        // The same blank test picks the reply path and adds commentId, so the two always go
        // together.
        val a = direct.eapi(if (replyCommentId.isNotBlank()) "/api/resource/comments/reply" else "/api/resource/comments/add", params, cookie())
        // The fallback message includes the returned code.
        if (a.code != 200) return PostResult.Failure(a.message.ifBlank { "发表失败（${a.code}）" })
        // When the reply has no comment object, Success carries an empty id and a null comment.
        val c = a.json.sub("comment")
        return PostResult.Success(c?.num("commentId")?.toString().orEmpty(), c?.toComment(hot = false))
    }

    private suspend fun cookie(): String? {
        // Waiting here means a call made before accounts load still gets the cookie.
        accountStore.awaitLoaded()
        // Null when no NetEase account is stored.
        return accountStore.accounts.value[MusicSourceType.NETEASE]?.cookie
    }

    private fun JsonObject.toComment(hot: Boolean): Comment {
        // A missing user leaves the name and avatar empty and sets vipType and userId to 0.
        val user = sub("user")
        return Comment(
            id = num("commentId").toString(),
            source = CommentSource.NETEASE,
            userName = user?.text("nickname").orEmpty(),
            avatarUrl = user?.text("avatarUrl").orEmpty(),
            content = text("content"),
            likeCount = num("likedCount").toInt(),
            replyCount = num("replyCount").toInt(),
            timeText = text("timeStr"),
            createdMs = num("time"),
            liked = flag("liked"),
            ipLocation = sub("ipLocation")?.text("location").orEmpty(),
            beReplied = objects("beReplied").map { RepliedComment(it.sub("user")?.text("nickname").orEmpty(), it.text("content")) },
            hot = hot,
            vipType = user?.num("vipType")?.toInt() ?: 0,
            userId = user?.num("userId") ?: 0L,
        )
    }
}
