package com.velriro.ui.library

// Content type provider for itemsIndexed: every item shares the default (null) type.
fun ItemsIndexedContentType(items: List<Any?>): (Int) -> Any? = { index ->
    items[index]
    null
}
