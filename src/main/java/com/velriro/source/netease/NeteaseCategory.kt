/*
 * Names a category; the id defaults to 0 and the hot flag to false.
 */
package com.velriro.source.netease

data class NeteaseCategory(
    val id: Long = 0L,
    val name: String,
    val hot: Boolean = false,
)
