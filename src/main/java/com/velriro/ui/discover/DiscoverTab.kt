/*
 * Tabs of the discover screen, each carrying its display label.
 */
package com.velriro.ui.discover

enum class DiscoverTab(val label: String) {
    RECOMMEND("推荐"),
    TOPLIST("排行榜"),
    SQUARE("歌单"),
}
