package com.velriro.ui.search

private class SearchHistoryContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Looks up the entry first, so contentType sees strings and indexes must be in range.
        return contentType(items[index])
    }

}
