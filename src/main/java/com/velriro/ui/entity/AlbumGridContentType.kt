/*
 * Turns an item-to-content-type function into an index lambda by looking each index up in items.
 */
package com.velriro.ui.entity

/**
 * 概述：Compose 相关文件，负责 界面展示。
 */
internal class AlbumGridContentType<Item>(
    private val contentType: (Item) -> Any?,
    private val items: List<Item>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
