/*
 * One item with string id, mid, name and singer plus a nullable pic.
 */
package com.velriro.source.qq

data class SmartboxItem(
    val id: String = "",
    val mid: String = "",
    val name: String = "",
    val singer: String = "",
    val pic: String? = null,
)
