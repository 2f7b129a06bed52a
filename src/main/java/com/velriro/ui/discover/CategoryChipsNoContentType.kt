package com.velriro.ui.discover

// 默认的 contentType：对任意 item 都返回 null。
internal val CategoryChipsNoContentType: (Any) -> Any? = { null }
