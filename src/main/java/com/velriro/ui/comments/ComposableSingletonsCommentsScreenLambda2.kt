package com.velriro.ui.comments

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Alternative fixed empty-list hint, also rendered as one lazy list item.
 */
internal val ComposableSingletonsCommentsScreenLambda2: @Composable LazyItemScope.() -> Unit = {
    EmptyCommentHint("\u8FD8\u6CA1\u6709\u8BC4\u8BBA\uFF0C\u6765\u505A\u7B2C\u4E00\u4E2A\u5427")
}
