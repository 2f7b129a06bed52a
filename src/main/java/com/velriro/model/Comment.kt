package com.velriro.model

/**
 * 三个听歌源通用的评论数据类。
 */
data class Comment(
    val id: String,
    val source: CommentSource,
    val userName: String,
    val avatarUrl: String = "",
    val content: String,
    /** 点赞数 */
    val likeCount: Int = 0,
    /** 楼中楼回复数 */
    val replyCount: Int = 0,
    /** 展示用的时间字符串（如 "2 天前"） */
    val timeText: String = "",
    /** 来源标题 */
    val sourceTitle: String = "",
    /** 来源 URL */
    val sourceUrl: String = "",
    /** 时间戳（毫秒） */
    val createdMs: Long = 0,
    /** 当前用户是否已点赞 */
    val liked: Boolean = false,
    /** IP 属地 */
    val ipLocation: String = "",
    /** 被回复的评论 */
    val beReplied: List<RepliedComment> = emptyList(),
    /** 是否热评 */
    val hot: Boolean = false,
    /** 会员类型 */
    val vipType: Int = 0,
    val userId: Long = 0,
)
