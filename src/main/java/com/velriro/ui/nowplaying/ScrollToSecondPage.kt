/*
 * Animates the pager to its second page, index 1.
 */
package com.velriro.ui.nowplaying

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToSecondPage(pagerState: PagerState) {
    pagerState.animateScrollToPage(1)
}
