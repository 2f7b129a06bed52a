/*
 * Draws a toplist group's section header with its name and its tile count, so 3 tiles give "3 张榜".
 */
package com.velriro.ui.discover

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.DiscoverGroupHeader(g: ToplistGroup) {
    SectionHeader(title = g.name, trailing = "${g.tiles.size} 张榜")
}
