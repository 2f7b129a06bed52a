/*
 * Checks LrcParser: parse turns LRC text into LyricLine values sorted by time, and parseFull also
 * returns header tags as metadata.
 */
package com.velriro.lyrics

import com.velriro.model.LyricLine
import org.junit.Assert.assertEquals
import org.junit.Test

class LrcParserTest {
    @Test
    fun multiTagLinesRepeatAndSortAndPadFractions() {
        val lines = LrcParser.parse(
            """
            [ti:晴天]
            [00:05.5][00:01.20]副歌
            [00:03]主歌
            [00:04.00]
            """.trimIndent()
        )
        // Each tag gives its own entry, and short fractions are padded: .5 is 500 ms and .20 is
        // 200 ms, so 00:05.5 is 5_500. The ti tag and the empty 00:04.00 line give no entry.
        assertEquals(
            listOf(LyricLine(1_200, "副歌"), LyricLine(3_000, "主歌"), LyricLine(5_500, "副歌")),
            lines,
        )
    }

    @Test
    fun aPositiveOffsetShowsOnlyLaterLinesEarlierAndSameTimesMerge() {
        val parsed = LrcParser.parseFull("[00:01.00]一\n[00:01.50]二\n[offset:500]\n[00:02.00]三")
        assertEquals("500", parsed.metadata["offset"])
        // Only 三 follows the offset tag, so it moves from 2_000 to 1_500, where 二 already is, and
        // the two texts share one line joined by a newline.
        assertEquals(listOf(LyricLine(1_000, "一"), LyricLine(1_500, "二\n三")), parsed.lines)
    }
}
