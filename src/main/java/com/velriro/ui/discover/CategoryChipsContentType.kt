/*
 * Turns an item-to-content-type function into an index lookup over the given list.
 */
package com.velriro.ui.discover

// 按下标取出 item 后再计算 contentType。
internal class CategoryChipsContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
