package com.velriro.model

/** 一组歌词：原文行 + 可选翻译行。 */
data class Lyrics(
    val lines: List<LyricLine> = emptyList(),
    val translation: List<LyricLine> = emptyList()
)
