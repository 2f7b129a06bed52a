package com.velriro.ui.search

private class SearchHistoryKey(private val key: (String) -> String, private val items: List<String>) :
    (Int) -> String {
    override fun invoke(index: Int): String {
        // Key depends only on the entry string, not its position in items.
        return key(items[index])
    }

}
