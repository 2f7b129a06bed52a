/*
 * Renders one row of a lazy comment list. It picks the comment at the index, works out ownership
 * and reply state, and passes remembered callbacks to CommentCard, each forwarding to the view
 * model.
 */
package com.velriro.ui.comments

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.velriro.model.Comment

@Composable
internal fun LazyItemScope.CommentItem(
    index: Int,
    items: List<Comment>,
    myUid: Long,
    viewModel: CommentsViewModel,
    state: State<CommentsUiState>
) {
    // The index must lie within items, or this throws.
    val comment = items[index]
    // A non-positive uid means no signed-in user, so nothing counts as theirs
    val isMine = myUid > 0L && comment.userId == myUid
    // This is null when no reply is in progress.
    val replyToId = state.value.replyTo?.commentId
    val canPost = state.value.canPost

    // These lambdas are rebuilt only when the view model or the comment changes.
    val onLike = remember(viewModel, comment) { { viewModel.toggleLike(comment) } }
    // A double tap toggles the like, the same as onLike.
    val onDoubleTap = remember(viewModel, comment) { { viewModel.toggleLike(comment) } }
    val onReply = remember(viewModel, comment) { { viewModel.toggleReply(comment) } }
    val onDelete = remember(viewModel, comment) { { viewModel.deleteComment(comment) } }

    CommentCard(
        comment = comment,
        isMine = isMine,
        replyToId = replyToId,
        canPost = canPost,
        onLike = onLike,
        onDoubleTap = onDoubleTap,
        onReply = onReply,
        onDelete = onDelete
    )
}
