/*
 * Outcome of a comment action, matched exhaustively as success or failure.
 */
package com.velriro.source.netease

import com.velriro.model.Comment

// ================================================================
// 评论操作结果
// ================================================================

sealed interface PostResult {
    /**
     * The comment may be null even on success.
     */
    data class Success(val commentId: String, val comment: Comment?) : PostResult
    data class Failure(val reason: String) : PostResult
}
