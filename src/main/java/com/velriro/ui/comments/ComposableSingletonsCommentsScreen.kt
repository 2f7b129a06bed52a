package com.velriro.ui.comments

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// 评论列表为空时的占位提示
@Suppress("UNCHECKED_CAST")
object ComposableSingletonsCommentsScreen {
    /**
     * Cast matches the Compose calling form: receiver, Composer and changed-flags Int. Untracked,
     * since this instance is created once and never replaced.
     */
    @Suppress("ktlint:standard:property-naming")
    internal val lambda_1: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(
            key = -1218215522,
            tracked = false,
            block = ComposableSingletonsCommentsScreenLambda1
        ) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * Key differs from lambda_1's so the runtime keeps the two groups apart.
     */
    @Suppress("ktlint:standard:property-naming")
    internal val lambda_2: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(
            key = 1525109671,
            tracked = false,
            block = ComposableSingletonsCommentsScreenLambda2
        ) as Function3<LazyItemScope, Composer, Int, Unit>
}
