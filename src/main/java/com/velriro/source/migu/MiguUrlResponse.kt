package com.velriro.source.migu

// ── 播放链接响应 ─────────────────────────────────────────────
data class MiguUrlResponse(
    val code: String? = null,
    val data: MiguUrlData? = null
)
