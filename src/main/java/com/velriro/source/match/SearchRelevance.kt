package com.velriro.source.match

import com.velriro.model.Song

/**
 * Relevance of a song to what the user actually searched — used to rank "strong"
 * matches before "weak" ones (see [SearchRelevance.partition]).
 *
 * Anchored on the query: a song whose *title* is exactly the query, **starts with it**,
 * or *contains* it scores highest; a song that shares the artist or album scores a bit
 * lower. Because the title match is checked first, a track titled exactly the query
 * keeps the top score even when its album shares that word.
 */
object SearchRelevance {

    // Collapses bracketed/annotated versions back to the core title, so a query like
    // "一百万宿敌 (男声版)" still matches the track titled "一百万宿敌", and
    // "一百万宿敌" matches "一百万宿敌(Live)".
    private fun normalize(s: String): String = SongMatcher.coreTitle(s)

    /**
     * Relevance of [song] to [query]. Title anchor first (whole title equals / starts
     * with / contains / is contained), then the artist, then the album; otherwise title
     * similarity scaled by 0.8. Blank query = no signal (1.0, everything kept, order
     * preserved). For single-character queries only an exact or begins-with title match
     * counts; everything else falls back to title similarity. Returns [0, 1], comparable
     * against [STRONG_THRESHOLD].
     */
    fun score(query: String, song: Song): Double {
        val q = normalize(query)
        if (q.isBlank()) return 1.0
        val title = normalize(song.title)
        val artist = normalize(song.artist)
        val album = normalize(song.album)

        if (q.length < 2) {
            // A single-character query is too vague to treat containment as deliberate
            // (it matches almost anything) — only exact/begins-with titles count, the
            // rest is ranked by title similarity.
            return if (title == q) 1.0
            else if (title.startsWith(q)) 0.95
            else SongMatcher.titleSimilarity(song.title, query) * 0.8
        }
        if (title.isNotBlank()) {
            if (title == q) return 1.0
            if (title.startsWith(q)) return 0.95
            // The query holds the whole title, e.g. title "AB" in query "ABC". The length check
            // keeps a one-character title from matching.
            if (q.contains(title) && title.length >= 2) return 0.9
            if (title.contains(q) && q.length >= 2) return 0.85
        }
        // Containment is checked both ways here, so a query that includes the artist name scores
        // 0.8.
        if (artist.isNotBlank() && (artist.contains(q) || q.contains(artist)) && q.length >= 2) {
            return 0.8
        }
        // Unlike the artist check, this is one-way: the album must contain the query.
        if (album.isNotBlank() && album.contains(q) && q.length >= 2) return 0.8
        // Similarity uses the raw title and query, not the normalized forms.
        return SongMatcher.titleSimilarity(song.title, query) * 0.8
    }

    /**
     * Artist and album hits (0.8) count as strong. A similarity-only match needs raw similarity of
     * at least 0.625, because 0.625 × 0.8 = 0.5.
     */
    private const val STRONG_THRESHOLD = 0.5

    /** True when [song] reaches the strong-match threshold for [query]. */
    fun isRelevant(query: String, song: Song): Boolean = score(query, song) >= STRONG_THRESHOLD

    /**
     * Splits [songs] into strong matches (relevant to [query]) and weak ones, each sorted
     * by score descending (the sort is stable, so equal scores keep their input order).
     * Derivative versions (伴奏/翻唱/DJ/清唱/…) are demoted to the weak tier even when
     * their title equals the query, unless the query itself asks for a derivative.
     */
    fun partition(query: String, songs: List<Song>): RelevanceResult {
        // Score paired with its Song so the RelevanceResult fields can stay List<Song>.
        val scored = songs.map { it to score(query, it) }
        // Computed once so that a derivative query keeps derivative songs in the strong tier.
        val queryDerivative = SongMatcher.isDerivative(query)
        fun isDemoted(song: Song): Boolean =
            !queryDerivative && SongMatcher.isDerivative(song.title)
        val strong = scored.filter { it.second >= STRONG_THRESHOLD && !isDemoted(it.first) }
            .sortedByDescending { it.second }
            .map { it.first }
        val weak = scored.filter { it.second < STRONG_THRESHOLD }
        val demotedStrong = scored.filter { it.second >= STRONG_THRESHOLD && isDemoted(it.first) }
        // Demoted songs keep their high score, so after this sort they come before every
        // below-threshold weak song.
        val sortedWeak = (weak + demotedStrong)
            .sortedByDescending { it.second }
            .map { it.first }
        return RelevanceResult(strong = strong, weak = sortedWeak)
    }
}
