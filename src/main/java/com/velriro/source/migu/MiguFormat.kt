/*
 * Holds one format entry as four strings; the two nullable ones default to null.
 */
package com.velriro.source.migu

data class MiguFormat(
    val formatType: String = "",
    val resourceType: String = "",
    val size: String? = null,
    val fileType: String? = null
)
