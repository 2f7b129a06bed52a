package com.velriro.ui.comments

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Fixed hint text rendered as one lazy list item through EmptyCommentHint.
 */
internal val ComposableSingletonsCommentsScreenLambda1: @Composable LazyItemScope.() -> Unit = {
    EmptyCommentHint("\u8FD8\u6CA1\u6709\u4EBA\u5728\u8FD9\u9996\u6B4C\u4E0B\u9762\u53D1\u8FC7\u8BC4\u8BBA")
}
