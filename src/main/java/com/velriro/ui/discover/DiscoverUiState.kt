/*
 * Immutable snapshot of everything the discover screen shows, from tab choice and loading or error
 * flags to the daily songs, toplists, categories and square page.
 */
package com.velriro.ui.discover

import com.velriro.model.Song

data class DiscoverUiState(
    val selectedTab: DiscoverTab = DiscoverTab.RECOMMEND,
    val isLoading: Boolean = false,
    val error: String? = null,
    val daily: List<Song> = emptyList(),
    val toplists: List<ToplistGroup> = emptyList(),
    val categories: List<String> = emptyList(),
    val selectedCategory: String = "",
    val square: List<PlaylistTile> = emptyList(),
    val squareMore: Boolean = false,
    val squareLoadingMore: Boolean = false,
) {
    /**
     * Looks only at the three content lists, so categories alone, the loading flag or an error do
     * not count as content.
     */
    val anyContent: Boolean
        get() = daily.isNotEmpty() || toplists.isNotEmpty() || square.isNotEmpty()
}
