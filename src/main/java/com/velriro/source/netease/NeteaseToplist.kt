package com.velriro.source.netease

// ============================================================================
// 榜单
// ============================================================================

data class NeteaseToplist(
    val id: Long,
    val name: String,
    val coverUrl: String,
    val updateFrequency: String = "",
    val description: String = "",
    val trackCount: Int = 0,
    val playCount: Long = 0,
    val group: String = "",
)
