/*
 * Decides whether song entries from different sources describe the same track, and uses that to
 * merge, rank and score search results. Titles are lowercased and stripped of bracketed text,
 * punctuation and version words to give a core title. Artist strings are split on separators into
 * name sets and widened with aliases. isSameSong combines four checks: core-title similarity,
 * artist overlap, matching derivative markers and duration drift. groupSongs and matchScore build
 * on these checks, while rankByConsensus groups by core title alone. The object keeps no mutable
 * state, only compiled regexes and the alias map.
 */
package com.velriro.source.match

import com.velriro.model.Song
import kotlin.math.abs

/**
 * 全网聚合的关键：识别"各源里其实是同一首歌"的条目，把它们归并成一组（多音源）。
 *
 * 多信号判定：标题核心相似度 + 歌手重叠 + 派生版标记一致 + 时长接近。
 */
object SongMatcher {

    /** 同曲判定时的时长容差（45 秒）。 */
    private const val MAX_DRIFT_MS = 45_000L

    // ───── 派生版本：两边必须一致 ─────
    // ASCII 词用 (?<![a-z]) / (?![a-z]) 作边界；中文词直接匹配。
    private val DERIVATIVE = Regex(
        "(?i)(伴奏|纯音乐|无人声|无字|清唱|哼唱|和声|伴唱|卡拉|ktv|karaoke|(?<![a-z])inst(?![a-z])|(?<![a-z])instrumental(?![a-z])" +
            "|off\\s*vocal|(?<![a-z])dj(?![a-z])|串烧|(?<![a-z])remix(?![a-z])|电音版|混音版|翻唱|cover\\s*by|covered\\s*by|(?<![a-z])live(?![a-z])" +
            "|现场|演唱会|音乐节|钢琴版|吉他版|古筝|二胡|小提琴|萨克斯|八音盒|指弹|弹唱|独奏|演奏版|纯音|(?<![a-z])demo(?![a-z])|片段|铃声|彩铃|试听版|高潮版" +
            "|副歌|童声|女声版|男声版|合唱版|变速|加速版|慢速|降调|升调|催泪版|治愈版|伤感版" +
            "|空灵版|温柔版|安静版|炸裂版|高燃版|带感|洗脑版|emo版|鬼畜|二创|恶搞|搞笑版)",
    )

    /** 派生版本标记：版本不一致时不可合并。 */
    fun isDerivative(title: String): Boolean = DERIVATIVE.containsMatchIn(title)

    /**
     * 去括号/空格/标点 + 去掉 "live、翻唱" 等版本后缀词，得到比较用的"核心标题"。
     * 例如「晴天(Live)」「晴天（翻自）」都还原成「晴天」，方便精确比较。
     */
    fun coreTitle(title: String): String =
        title.lowercase()
            .replace(TITLE_NOISE, "")
            .replace(TITLE_SUFFIX, "")
            .trim()

    /**
     * 把歌手串拆成姓名集合。不同源的分隔符五花八门
     * （"张学友 / 刘德华" 和 "张学友、刘德华" 是同一组人），先按常见分隔符切开，
     * 再每段做小写 + 去括号/标点，非空者连同其别名并入集合。
     */
    fun normalizeArtists(artist: String): Set<String> {
        // A blank artist yields no names, so artistOverlap treats that side as having no overlap
        // with anything.
        if (artist.isBlank()) return emptySet()
        return artist.split(ARTIST_SEPARATORS)
            .map { it.lowercase().replace(TITLE_NOISE, "").trim() }
            .mapNotNull { name ->
                if (name.isBlank()) return@mapNotNull null
                // Each segment contributes itself plus any alias spellings, and flatten merges
                // these into one set.
                val out = mutableSetOf(name)
                ARTIST_ALIASES[name]?.let { out += it }
                out
            }
            .flatten()
            .toSet()
    }

    /**
     * 歌手是否重叠：两边都拿到至少一个姓名（含别名），且有交集 → 同一拨人。
     */
    fun artistOverlap(a: String, b: String): Boolean {
        val na = normalizeArtists(a)
        val nb = normalizeArtists(b)
        // An unknown artist on either side counts as a mismatch rather than a match.
        if (na.isEmpty() || nb.isEmpty()) return false
        return na.intersect(nb).isNotEmpty()
    }

    /**
     * 归一化后标题相似度（0~1）：核心标题相同为 1，否则为核心标题的 Dice 二元组相似度。
     */
    fun titleSimilarity(a: String, b: String): Double {
        val ca = coreTitle(a)
        val cb = coreTitle(b)
        // A title made only of noise and version words has an empty core and scores 0, never 1.
        if (ca.isEmpty() || cb.isEmpty()) return 0.0
        if (ca == cb) return 1.0
        return diceBigram(ca, cb)
    }

    /** 把字符串拆成长度为 2 的字符对，短串（<2 字）直接返回自身以免为空。 */
    private fun bigrams(text: String): Set<String> {
        // One-character titles become a single one-character "bigram", so two identical single
        // characters still reach a Dice score of 1.
        if (text.length < 2) return setOf(text)
        return text.windowed(2, 1).toSet()
    }

    /** 基于二元组的 Dice 系数：2*|A∩B| / (|A|+|B|)。 */
    private fun diceBigram(a: String, b: String): Double {
        val ba = bigrams(a)
        val bb = bigrams(b)
        if (ba.isEmpty() || bb.isEmpty()) return 0.0
        val inter = ba.count { it in bb }
        // For example, "abcd" and "abce" give {ab,bc,cd} and {ab,bc,ce}; two are shared, so the
        // score is 4/6 ≈ 0.67.
        return (2.0 * inter) / (ba.size + bb.size)
    }

    /**
     * 时长是否接近。任一源拿不到时长时视为通过（不能拿它否定），
     * 默认容差 8 秒。
     */
    fun durationClose(aMs: Long, bMs: Long, toleranceMs: Long = 8_000L): Boolean {
        // A zero or negative duration means "unknown" and passes, so a missing duration never
        // blocks a match.
        if (aMs <= 0L || bMs <= 0L) return true
        return abs(aMs - bMs) <= toleranceMs
    }

    /** 两首 [Song] 是否描述同一首歌（标题+歌手+派生版标记+时长）。 */
    fun isSameSong(a: Song, b: Song): Boolean =
        isSameSong(a.title, a.artist, a.durationMs, b.title, b.artist, b.durationMs)

    /**
     * 判定：标题相似度 ≥ 0.9 **且** 歌手有交集 **且** 派生版本一致
     * **且** 时长相差不超过 [MAX_DRIFT_MS]。
     */
    fun isSameSong(
        titleA: String,
        artistA: String,
        durA: Long,
        titleB: String,
        artistB: String,
        durB: Long,
    ): Boolean {
        // Checks run in order and the first failure returns false. The title threshold is strict:
        // 0.67-similar titles like the example above are rejected.
        if (titleSimilarity(titleA, titleB) < 0.9) return false
        if (!artistOverlap(artistA, artistB)) return false
        // Both titles must agree on being derivative, so "晴天" and "晴天 伴奏" never merge even if
        // every other check passes.
        if (isDerivative(titleA) != isDerivative(titleB)) return false
        // Here the 45-second drift applies rather than the default of 8 seconds, so 200,000 ms
        // versus 240,000 ms passes.
        if (!durationClose(durA, durB, MAX_DRIFT_MS)) return false
        return true
    }

    /**
     * 同曲多源交叉共识：按核心标题分组，**单条的组原样保留**（绝不丢结果），
     * 多条的组按"与其歌手有交集的条目来自几个不同音源"降序排列。
     */
    fun rankByConsensus(songs: List<Song>): List<Song> {
        if (songs.size <= 1) return songs
        val groups = LinkedHashMap<String, MutableList<Song>>()
        // LinkedHashMap keeps groups in order of first appearance, so the output preserves the
        // input order across groups.
        for (s in songs) groups.getOrPut(coreTitle(s.title)) { mutableListOf() }.add(s)

        val out = ArrayList<Song>(songs.size)
        for (group in groups.values) {
            if (group.size == 1) { out += group; continue } // 单条原样保留，绝不丢
            val votes = HashMap<Song, Int>()
            for (c in group) {
                // The song itself is included when its artist is non-blank, so its vote counts its
                // own source. A blank artist matches nothing and gets 0 votes.
                val agree = group.filter { artistOverlap(c.artist, it.artist) }
                votes[c] = agree.map { it.source }.distinct().size
            }
            // sortedByDescending is stable, so songs with equal votes keep their input order.
            out += group.sortedByDescending { votes[it] ?: 1 }
        }
        return out
    }

    // ───── 候选相关度 ─────

    /** 候选相关度（0~1）：以标题相似度为基础，歌手有交集、时长接近各加 0.1。 */
    fun matchScore(original: Song, candidate: Song): Double {
        var s = titleSimilarity(original.title, candidate.title)
        if (artistOverlap(original.artist, candidate.artist)) s += 0.10
        if (durationClose(original.durationMs, candidate.durationMs)) s += 0.10
        // The clamp caps the score at 1.0. For example, a title similarity of 0.95 plus both
        // bonuses gives 1.15, which becomes 1.0.
        return s.coerceIn(0.0, 1.0)
    }

    // ───── 多平台同曲归组 ─────

    /**
     * 把结果按"是否同一首歌"分组：同一首歌在不同平台的多个版本收敛成一组（主版本 + 全部版本）。
     *
     * 算法：遍历——看当前歌是否和某组任一首 [isSameSong]；是则并入（**每个音源只留一首**，
     * 同源再遇忽略），否则自立一组。
     *
     * 主版本取组内音源在 [sourceOrder] 中位置最靠前的那条；组按 [multiSourceWeight] 降序排列。
     */
    fun groupSongs(
        songs: List<Song>,
        sourceOrder: List<String> = emptyList(),
    ): List<SongGroup> {
        val groups = mutableListOf<SongGroup>()
        for (s in songs) {
            // A song joins the first group containing any matching member, not only the primary,
            // so a group can grow through chained matches.
            val g = groups.firstOrNull { group -> group.matches.any { m -> isSameSong(m, s) } }
            when {
                g == null -> groups += SongGroup(s, mutableListOf(s))
                // A second match from a source already in the group is dropped entirely; it does
                // not start a new group.
                !g.matches.any { it.source == s.source } -> g.matches += s       // 每音源一首：同源再遇忽略
                else -> Unit                                                    // 同源命中不进组
            }
        }
        // 每组主版本：音源优先级最高（index 最小）者，并列时取先进组的那条。
        for (g in groups) {
            // minByOrNull keeps the first minimum. With an empty sourceOrder every index is 0, so
            // the first song to enter the group becomes primary.
            g.primary = g.matches.minByOrNull { orderIndex(it.source.id, sourceOrder) } ?: g.matches.first()
        }
        // 组按「主版本音源优先级 + 组内版本数」加权降序。
        if (groups.size > 1) groups.sortByDescending { multiSourceWeight(it, sourceOrder) }
        // For example, with three listed sources, a primary at index 0 scores 12 plus its group
        // size. A primary from an unlisted source scores only its group size, so source priority
        // outweighs group size.
        return groups
    }

    /** 组权重：主版本音源优先级（×4）为主，组内版本数为辅。 */
    internal fun multiSourceWeight(g: SongGroup, order: List<String>): Int =
        (order.size - orderIndex(g.primary.source.id, order)) * 4 + g.matches.size

    /** 音源在优先级清单里的位置（未列出排最后）。 */
    private fun orderIndex(sourceId: String, order: List<String>): Int =
        order.indexOf(sourceId).let { if (it < 0) order.size else it }

    /**
     * 归一化用的"标题噪音"：括号（圆/方/全角/【】）及其内部整段、以及常见分隔/空白/标点字符。
     */
    private val TITLE_NOISE = Regex(
        "[\\(\\[（【][^()\\[\\]（）【】]*[\\)\\]）】]|[\\s\\-—_·,，.。!！?？:：/\\\\'\"‘’“”&+~#@*$%='’]",
    )

    /**
     * 去掉版本后缀词（live / 伴奏 / 翻唱 / 原版…）。
     *
     * 整段括号已被 [TITLE_NOISE] 去掉，这里只处理剩下的裸后缀词。
     */
    private val TITLE_SUFFIX = Regex(
        "(?i)\\b(live|remix|伴奏|原版|新版|demo|acoustic|翻唱|现场|官方|mv|版)\\b",
    )

    /**
     * 常见歌手分隔符：斜杠/顿号/&/逗号（半角、全角）以及 feat / ft / 合作 / vs / x 等字样。
     */
    private val ARTIST_SEPARATORS =
        Regex("[/、&,，]|(feat\\.?)|(ft\\.?)|(合作)|( vs )|( x )")

    /**
     * 歌手别名：同一别名组内每种写法映射到该组的**其余**写法；
     * [normalizeArtists] 精确命中某个名字后，把其余写法一并并入集合。
     */
    private val ARTIST_ALIASES: Map<String, Set<String>> = buildMap {
        // helper：把 vararg 全部登记为双向（each key → 其余 names）
        fun put(vararg names: String) {
            val all = names.toSet()
            // Each name maps to every other name in its call. "jay" therefore yields "周杰伦" and the
            // remaining spellings, but not itself.
            for (n in names) put(n, all - n)
        }
        // Keys are looked up exactly against the normalized segment produced by normalizeArtists.
        put("周杰伦", "zhoujielun", "jaychou", "jay chou", "jay")
        put("薛之谦", "xuezhiqian", "jokerxue", "joker xue")
        put("陈奕迅", "chenyixun", "easonchan", "eason chan")
        put("林俊杰", "linjunjie", "jjlin", "jj lin", "wayne lin")
        put("邓紫棋", "dengziqi", "gemtang", "g.e.m.", "gem")
        put("李荣浩", "lironghao", "ronghao li")
        put("张学友", "zhangxueyou", "jackycheung", "jacky cheung")
        put("刘德华", "liudehua", "andylau", "andy lau")
        put("王菲", "wangfei", "fayewong", "faye wong")
        put("孙燕姿", "sunyanzi", "stefaniesun", "stefanie sun")
        put("张杰", "zhangjie", "jasonzhang", "jason zhang")
        put("五月天", "wuyuetian", "mayday")
        put("苏打绿", "sodagreen", "soda green")
        put("毛不易", "maobuyi", "mouse")
        put("杨丞琳", "yangchenglin", "rainie yang")
        put("田馥甄", "tianfuzhen", "hebe")
        put("蔡依林", "caiyilin", "jolin tsai", "jolin")
        put("周深", "zhoushen", "charlie zhou")
        put("华晨宇", "huachenyu", "mars")
        put("张韶涵", "zhangshaohan", "angela zhang")
        put("梁静茹", "liangjingru", "fish leong")
        put("莫文蔚", "mowenwei", "karen mok")
        put("陈粒", "chenli")
        put("李健", "lijian")
        put("朴树", "pushu", "pu shu")
    }
}
