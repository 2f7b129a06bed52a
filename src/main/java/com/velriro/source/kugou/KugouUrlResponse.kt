/*
 * Holds a status plus three fields typed Any?, each possibly null.
 */
package com.velriro.source.kugou

data class KugouUrlResponse(
    val status: Int = 0,
    val url: Any? = null,
    val backup_url: Any? = null,
    val mp3Url: Any? = null,
)
