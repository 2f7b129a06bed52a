package com.velriro.ui.discover

// 默认的 contentType：对任意 item 都返回 null。
private val DiscoverPlaylistNullKey: (Any) -> Any? = { null }
