package com.velriro.model

/**
 * Pairs one line of lyric text with its time in milliseconds.
 */
data class LyricLine(
    val timeMs: Long,
    val text: String
)
