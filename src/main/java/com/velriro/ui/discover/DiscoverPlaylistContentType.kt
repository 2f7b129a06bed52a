package com.velriro.ui.discover

// 按下标取出 item 后再计算 contentType。
private class DiscoverPlaylistContentType(
    private val contentType: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Out-of-range index throws IndexOutOfBoundsException; items must match list size.
     */
    override fun invoke(index: Int): Any = contentType(items[index])
}
