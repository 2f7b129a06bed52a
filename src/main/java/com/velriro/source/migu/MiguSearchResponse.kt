package com.velriro.source.migu

// ── 搜索响应 ─────────────────────────────────────────────────
data class MiguSearchResponse(
    val code: String? = null,
    val songResultData: MiguSongResult? = null
)
