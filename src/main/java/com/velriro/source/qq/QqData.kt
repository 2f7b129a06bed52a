package com.velriro.source.qq

// ---- API 返回的数据结构 ----

data class QqData(val song: QqSongContainer? = null)
