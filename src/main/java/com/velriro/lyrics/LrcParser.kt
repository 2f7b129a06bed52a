package com.velriro.lyrics

import com.velriro.model.LyricLine

/** 解析 **LRC** 歌词文本，支持时间标签与元数据标签，以及同一行多个时间标签（重复歌词）。 */
object LrcParser {

    /** 标准时间标签 `[mm:ss.xx]` 或 `[mm:ss.xxx]`，小数部分可能省略。 */
    private val timeTagRegex = Regex("""\[(\d{1,2}):(\d{1,2})(?:[.:](\d{1,3}))?]""")

    /** 元数据标签 `[ti:xxx]` `[ar:xxx]` 等。 */
    private val metaRegex = Regex("""\[(ti|ar|al|by|offset|re|ve):(.*)]""", RegexOption.IGNORE_CASE)

    data class ParsedLrc(
        val metadata: Map<String, String> = emptyMap(),
        val lines: List<LyricLine> = emptyList(),
    )

    fun parse(lrc: String): List<LyricLine> = parseFull(lrc).lines

    fun parseFull(lrc: String): ParsedLrc {
        val meta = mutableMapOf<String, String>()
        val pairs = mutableListOf<Pair<Long, String>>()
        var offsetMs: Long = 0

        for (raw in lrc.lines()) {
            val line = raw.trim()
            if (line.isEmpty()) continue

            // 元数据标签
            val metaMatch = metaRegex.find(line)
            if (metaMatch != null) {
                val key = metaMatch.groupValues[1].lowercase()
                val value = metaMatch.groupValues[2].trim()
                meta[key] = value
                // The offset only shifts time tags on later lines, because tags are converted as
                // they are read. A positive offset shows lyrics earlier; a non-numeric one resets
                // it to 0.
                if (key == "offset") offsetMs = value.toLongOrNull() ?: 0
                continue
            }

            // 收集所有时间标签（可能多个，同一句歌词在多个时间点出现）
            val tags = timeTagRegex.findAll(line).toList()
            if (tags.isEmpty()) continue
            // Lyric text is whatever follows the last tag. Tagged lines with no text are dropped.
            val text = line.substring(tags.last().range.last + 1).trim()
            if (text.isEmpty()) continue
            for (tag in tags) {
                val (m, s, frac) = tag.destructured
                // The fraction is padded to milliseconds, so [01:02.5] becomes 60000 + 2000 + 500
                // = 62500 ms.
                val ms = m.toLong() * 60_000 + s.toLong() * 1_000 +
                    frac.ifEmpty { "0" }.padEnd(3, '0').take(3).toLong()
                pairs += (ms - offsetMs) to text
            }
        }

        // Entries with the same timestamp are merged with "\n". The sort is stable, so they keep
        // their file order.
        val lines = pairs
            .sortedBy { it.first }
            .groupBy { it.first }
            .map { (ms, entries) -> LyricLine(ms, entries.joinToString("\n") { it.second }) }

        return ParsedLrc(meta, lines)
    }
}
