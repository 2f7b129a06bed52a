/*
 * Turns an item-to-key function into an index lookup over the given list.
 */
package com.velriro.ui.discover

// 按下标取出 item 后再计算 key。
internal class CategoryChipsKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
