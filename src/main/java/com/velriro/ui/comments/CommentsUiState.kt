/*
 * Holds one immutable snapshot of the comments screen state, from the lists and paging flags to
 * the permissions and reply target.
 */
package com.velriro.ui.comments

import com.velriro.model.Comment

/**
 * By default a first load is pending, more pages are assumed, and liking and posting are off.
 */
data class CommentsUiState(
    val total: Int = 0,
    val hot: List<Comment> = emptyList(),
    val comments: List<Comment> = emptyList(),
    val loading: Boolean = true,
    val loadingMore: Boolean = false,
    val hasMore: Boolean = true,
    val streaming: Boolean = false,
    val error: String? = null,
    val mappedTitle: String = "",
    val mappedArtist: String = "",
    val platform: String = "",
    val hint: String? = null,
    val canLike: Boolean = false,
    val canPost: Boolean = false,
    val replyTo: ReplyTarget? = null,
    val sending: Boolean = false,
)
