/*
 * Defines the three comment origins, each with a string id and display label.
 */
package com.velriro.model

enum class CommentSource(val id: String, val label: String) {
    NETEASE("netease", "网易云"),
    BILIBILI("bilibili", "B站"),
    QQ("qq", "QQ音乐")
}
