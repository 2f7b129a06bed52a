package com.velriro.source.netease

import com.velriro.model.Comment

/** 评论列表。 */
data class CommentPage(
    val total: Int = 0,
    val hot: List<Comment> = emptyList(),
    val hotMore: Boolean = false,
    val comments: List<Comment> = emptyList(),
    val more: Boolean = false,
)
