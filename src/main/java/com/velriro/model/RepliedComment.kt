package com.velriro.model

/** 被回复的那条评论。 */
data class RepliedComment(
    val userName: String,
    val content: String
)
