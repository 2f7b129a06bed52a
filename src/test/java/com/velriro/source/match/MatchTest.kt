/*
 * Checks the rules that compare songs across sources. SearchRelevance.partition splits results
 * into strong and weak by how they fit a query. SongMatcher.isSameSong decides whether two entries
 * are the same song by title, artist, version and duration. groupSongs gathers results into groups
 * with one song per source and picks the primary by source order.
 */
package com.velriro.source.match

import com.velriro.model.MusicSourceType
import com.velriro.model.Song
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MatchTest {
    /**
     * The id is the title plus the source's id, so equal titles on different sources stay
     * distinct; the duration defaults to 240_000 ms.
     */
    private fun song(src: MusicSourceType, title: String, artist: String, ms: Long = 240_000) =
        Song(src, title + src.id, title, artist, durationMs = ms)

    @Test
    fun relevanceRanksTitleThenArtistAndDemotesDerivatives() {
        val exact = song(MusicSourceType.QQ, "晴天", "周杰伦")
        val byArtist = song(MusicSourceType.KUWO, "七里香", "晴天乐队")
        val karaoke = song(MusicSourceType.MIGU, "晴天 (伴奏)", "周杰伦")
        val other = song(MusicSourceType.KUGOU, "夜曲", "周杰伦")
        // The input order is reversed. strong comes back with the title match first, then the
        // artist match, and weak puts the karaoke version ahead of the unrelated 夜曲.
        val r = SearchRelevance.partition("晴天", listOf(other, karaoke, byArtist, exact))
        assertEquals(listOf(exact, byArtist), r.strong)
        assertEquals(listOf(karaoke, other), r.weak)
        // a query asking for the derivative keeps it strong
        assertTrue(karaoke in SearchRelevance.partition("晴天 伴奏", listOf(karaoke)).strong)
    }

    @Test
    fun sameSongNeedsTitleArtistVersionAndDuration() {
        val a = song(MusicSourceType.QQ, "晴天", "周杰伦 / 刘德华")
        // Artists match as sets, so order and separators (/ versus 、) don't matter; a 10 s gap
        // (240_000 against 250_000) is accepted.
        assertTrue(SongMatcher.isSameSong(a, song(MusicSourceType.NETEASE, "晴天", "刘德华、周杰伦", 250_000)))
        assertFalse(SongMatcher.isSameSong(a, song(MusicSourceType.NETEASE, "晴天", "五月天")))
        // A (Live) version rejects the match, and so does a 60 s gap (300_000).
        assertFalse(SongMatcher.isSameSong(a, song(MusicSourceType.NETEASE, "晴天(Live)", "周杰伦")))
        assertFalse(SongMatcher.isSameSong(a, song(MusicSourceType.NETEASE, "晴天", "周杰伦", 300_000)))
        // an unknown duration never vetoes
        assertTrue(SongMatcher.isSameSong(a, song(MusicSourceType.NETEASE, "晴天", "周杰伦", 0)))
    }

    @Test
    fun groupsKeepOneSongPerSourceAndPreferTheSourceOrder() {
        val qq = song(MusicSourceType.QQ, "晴天", "周杰伦")
        val ne = song(MusicSourceType.NETEASE, "晴天", "周杰伦")
        val ne2 = song(MusicSourceType.NETEASE, "晴天", "周杰伦", 241_000)
        val lone = song(MusicSourceType.KUWO, "夜曲", "周杰伦")
        // ne and ne2 are both NETEASE, so only ne joins the 晴天 group. netease is first in the
        // order, so ne is primary; matches list qq and ne in input order, and lone forms its own
        // group.
        val groups = SongMatcher.groupSongs(listOf(lone, qq, ne, ne2), listOf("netease", "qq", "kuwo"))
        assertEquals(2, groups.size)
        assertEquals(ne, groups[0].primary)
        assertEquals(listOf(qq, ne), groups[0].matches)
        assertEquals(lone, groups[1].primary)
    }
}
