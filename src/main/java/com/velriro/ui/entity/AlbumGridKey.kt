/*
 * Maps a grid index to the key of the item at that position in items.
 */
package com.velriro.ui.entity

/**
 * 概述：Compose 相关文件，负责 界面展示。
 */
internal class AlbumGridKey<Item>(
    private val key: (Item) -> Any,
    private val items: List<Item>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
