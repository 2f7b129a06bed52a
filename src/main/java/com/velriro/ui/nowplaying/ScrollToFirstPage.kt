/*
 * Animates the pager back to its first page, index 0.
 */
package com.velriro.ui.nowplaying

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToFirstPage(pagerState: PagerState) {
    pagerState.animateScrollToPage(0)
}
