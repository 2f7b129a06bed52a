package com.velriro.ui.entity

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/**
 * 概述：Compose 相关文件，负责 界面展示。
 */
private class AlbumGridSpan<Item>(
    private val span: (LazyGridItemSpanScope, Item) -> GridItemSpan,
    private val items: List<Item>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The span is resolved per item, so items must match the grid's item count.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int) = span(scope, items[index])
}
