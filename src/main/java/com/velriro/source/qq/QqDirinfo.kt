package com.velriro.source.qq

/** qq中间实体类 */
data class QqDirinfo(
    val title: String = "",
    val name: String = ""
)
