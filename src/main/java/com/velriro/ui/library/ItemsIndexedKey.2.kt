package com.velriro.ui.library

// Key provider for itemsIndexed: maps a position to the caller's key for the item there.
fun ItemsIndexedKey(
    key: (index: Int, Any?) -> Any,
    items: List<Any?>
): (Int) -> Any = { index -> key(index, items[index]) }
