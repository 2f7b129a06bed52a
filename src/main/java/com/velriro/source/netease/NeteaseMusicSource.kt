/*
 * Adapts the NetEase client to the app's generic MusicSource, turning NeteaseSong records into
 * Song objects through neteaseSongToSong. Login results and the cookie/uid are saved in
 * AccountStore, and the other methods read that account to decide what to send. Search, user
 * playlists and playlist detail first try NeteaseDirect; the last two fall back to NeteaseApi when
 * direct throws or returns nothing. Search results are filtered by name keywords and stably
 * reordered so songs whose first artist has a positive id come first.
 */
package com.velriro.source.netease

import com.velriro.data.AccountStore
import com.velriro.lyrics.LrcParser
import com.velriro.model.Account
import com.velriro.model.Lyrics
import com.velriro.model.MusicSourceType
import com.velriro.model.Playlist
import com.velriro.model.Song
import com.velriro.source.MusicSource
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.comparisons.compareValues
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * These keys are only written when the id is above 0, so a missing key means the id was absent or
 * 0.
 */
const val EXTRA_ARTIST_ID = "arId"
const val EXTRA_ALBUM_ID = "alId"

/**
 * 网易云歌曲 -> 通用 [Song] 的映射。
 *
 * 网易云的 artistId / albumId 写进 [Song.extra]（仅在大于 0 时写入）。
 */
fun neteaseSongToSong(song: NeteaseSong): Song {
    // A NeteaseSong may carry either field set; the long names win and the short ones are used
    // only when the long ones are null.
    val artists = song.artists ?: song.ar
    val al = song.album ?: song.al
    // For example, duration=0 and dt=215000 gives 215000 ms; a positive duration always wins over
    // dt.
    val duration = if (song.duration > 0L) song.duration else song.dt
    // Artist names are joined with " / " (e.g. "A / B"); if there are no artists or the joined
    // text is blank, the placeholder name is used.
    return Song(
        source = MusicSourceType.NETEASE,
        id = song.id.toString(),
        title = song.name,
        artist = (artists?.joinToString(" / ") { it.name } ?: "").ifBlank { "未知歌手" },
        album = al?.name ?: "",
        coverUrl = al?.picUrl ?: "",
        durationMs = duration,
        extra = buildMap {
            (artists?.firstOrNull()?.id ?: 0L).takeIf { it > 0L }?.let { put(EXTRA_ARTIST_ID, it.toString()) }
            (al?.id ?: 0L).takeIf { it > 0L }?.let { put(EXTRA_ALBUM_ID, it.toString()) }
        }
    )
}

/**
 * 网易云音乐。
 *
 * - 搜索 / 播放 URL / 歌词：免登录接口
 * - 我的歌单：需要先登录（拿到 cookie + uid）
 */
@Singleton
class NeteaseMusicSource @Inject constructor(
    private val direct: NeteaseDirect,
    private val api: NeteaseApi,
    private val accountStore: AccountStore,
) : MusicSource {

    override val type = MusicSourceType.NETEASE
    override val displayName = "网易云音乐"
    override val supportsLogin = true

    /**
     * Paging is done locally over one pool returned by searchPool: page=2, limit=10 drops the
     * first 20 filtered and sorted songs and keeps the next 10. A page past the end of the pool
     * yields an empty list.
     */
    override suspend fun search(keyword: String, page: Int, limit: Int): List<Song> =
        filterMainstream(direct.searchPool(keyword))
            .sortedWith(MAINSTREAM_COMPARATOR)
            .drop(page * limit)
            .take(limit)
            .map { it.toSong() }

    /**
     * 滤掉名称（小写后）包含 [NON_MAINSTREAM] 任一关键词的歌曲；空列表原样返回。
     */
    private fun filterMainstream(songs: List<NeteaseSong>): List<NeteaseSong> {
        if (songs.isEmpty()) return songs
        return songs.filter { s ->
            val lower = s.name.lowercase()
            NON_MAINSTREAM.none { lower.contains(it) }
        }
    }

    /**
     * Yields 0 when both artist lists are null or empty, which the comparator treats the same as a
     * missing id.
     */
    private fun firstArtistId(s: NeteaseSong): Long =
        (s.artists ?: s.ar ?: emptyList()).firstOrNull()?.id ?: 0L

    override suspend fun getSongUrl(song: Song): String {
        // 有登录 cookie 时一并带上，未登录传 null。
        accountStore.awaitLoaded()
        // A blank stored cookie is sent as null, so direct sees it the same as having no account.
        val cookie = accountStore.accounts.value[type]?.cookie?.takeIf { it.isNotBlank() }
        // A "srcId" entry in extra takes priority over the song's own id.
        val srcId = song.extra["srcId"] ?: song.id
        return direct.songUrl(srcId, cookie)
    }

    override suspend fun getLyrics(song: Song): Lyrics {
        val cookie = accountStore.accounts.value[type]?.cookie?.takeIf { it.isNotBlank() }
        val srcId = song.extra["srcId"] ?: song.id
        // A null response or a missing lrc block both give an empty Lyrics; a missing translation
        // only empties the second list.
        val res = direct.lyric(srcId, cookie) ?: return Lyrics()
        val raw  = res.lrc?.lyric ?: return Lyrics()
        val tran = res.tlyric?.lyric
        return Lyrics(LrcParser.parse(raw), tran?.let { LrcParser.parse(it) } ?: emptyList())
    }

    override suspend fun getUserPlaylists(): List<Playlist> {
        accountStore.awaitLoaded()
        val acc = accountStore.accounts.value[type] ?: return emptyList()
        // uid 解析优先级：
        // 1) Account.userId（空串视为缺失）→ 2) cookie 里嵌的 uid=xxx
        //    → 3) 走 direct.currentUid 反查（仅在前两步都拿不到时触发一次网络请求）
        val uid = acc.userId.takeIf { it.isNotBlank() }
            ?: cookieUid(acc.cookie)
            ?: runCatching { direct.currentUid(acc.cookie) }.getOrNull()
            ?: return emptyList()
        // The cookie is passed on as stored, even if it is blank.
        val cookie = acc.cookie
        // 优先走 direct
        val pls = runCatching { direct.userPlaylists(uid, cookie) }.getOrNull()
        // An empty direct list counts the same as a failure and triggers the api fallback.
        if (pls != null && pls.isNotEmpty()) {
            return pls.map { Playlist(it.id.toString(), it.name, it.coverImgUrl ?: "", type, it.trackCount) }
        }
        // direct 没拿到 → 退到 api 兜底
        val retro = runCatching { api.userPlaylist(uid, cookie) }.getOrNull() ?: return emptyList()
        return (retro.playlist ?: emptyList()).map {
            Playlist(it.id.toString(), it.name, it.coverImgUrl ?: "", type, it.trackCount)
        }
    }

    override suspend fun getPlaylistDetail(playlist: Playlist): List<Song> {
        accountStore.awaitLoaded()
        // This may be null when no account is stored; both calls below accept it.
        val cookie = accountStore.accounts.value[type]?.cookie
        val tracks = runCatching { direct.playlistSongs(playlist.id, cookie) }.getOrNull()
        if (!tracks.isNullOrEmpty()) return tracks.map { it.toSong() }
        val res = runCatching { api.playlistDetail(playlist.id, cookie) }.getOrNull() ?: return emptyList()
        val full = res.playlist?.tracks ?: emptyList()
        return full.map { it.toSong() }
    }

    /** 从 cookie 里解析 uid=xxx；为空或为 "0" 时返回 null。 */
    private fun cookieUid(cookie: String): String? =
        Regex("""(?:^|;)\s*uid=([^;]*)""").find(cookie)
            ?.groupValues?.get(1)?.takeIf { it.isNotBlank() && it != "0" }

    /** 当前登录账号，且 Cookie 必备。返回 null 表示未登录。 */
    private suspend fun currentAccount(): Account? {
        accountStore.awaitLoaded()
        val acc = accountStore.accounts.value[type] ?: return null
        if (acc.cookie.isBlank()) return null
        return acc
    }
    /**
     * Returns an empty list when there is no account or its cookie is blank, because
     * currentAccount yields null then.
     */
    suspend fun likedSongs(): List<Song> = withContext(Dispatchers.IO) {
        currentAccount()?.cookie?.let { direct.likedSongs(it) }
            ?.map { it.toSong() } ?: emptyList()
    }

    /**
     * 每日推荐，需要登录；未登录返回空列表。
     */
    suspend fun dailyRecommend(): List<Song> = withContext(Dispatchers.IO) {
        currentAccount()?.cookie?.let { direct.dailyRecommend(it) }
            ?.map { it.toSong() } ?: emptyList()
    }

    /**
     * 私人 FM。未登录时 cookie 传 null。
     */
    suspend fun personalFm(): List<Song> = withContext(Dispatchers.IO) {
        // Unlike the other logged-in calls, this passes the stored cookie unfiltered and does not
        // wait for the store to load.
        direct.personalFm(accountStore.accounts.value[type]?.cookie)
            .map { it.toSong() }
    }

    override suspend fun login(phone: String, password: String): Account {
        val res = api.login(phone, password)
        // Any code other than 200 throws IllegalStateException, with the server message or
        // "code=N" as its text.
        if (res.code != 200) {
            error("登录失败：${res.msg ?: "code=${res.code}"}")
        }
        val profile = res.profile
        // 写入 Account.userId，供 getUserPlaylists 直接使用。
        val uid = (profile?.userId ?: res.account?.id)?.toString()
            ?: ""
        // userId falls back from profile.userId to account.id and then to "". An empty value makes
        // getUserPlaylists fall back to the cookie's uid.
        val acc = Account(
            source = type,
            userId = uid,
            nickname = profile?.nickname.orEmpty(),
            avatarUrl = profile?.avatarUrl.orEmpty(),
            cookie = res.cookie.orEmpty(),
            token = res.token.orEmpty(),
        )
        // The account is saved before it is returned, so later calls that read the store already
        // see it.
        accountStore.save(acc)
        return acc
    }

    /**
     * This drops only the stored account for this source.
     */
    override suspend fun logout() { accountStore.remove(type) }

    private fun NeteaseSong.toSong(): Song = neteaseSongToSong(this)

    /**
     * Matching is a plain substring test on the lowercased name, so "Live Tour" is excluded via
     * "live", and so is any name that merely contains one of these letter runs.
     */
    private companion object {
        /** 名称带这些关键词时认为是"非主流"资源，默认排除。 */
        private val NON_MAINSTREAM = listOf(
            "翻唱", "伴奏", "纯音乐", "dj", "live", "现场", "cover", "demo",
            "remix", "instrumental", "钢琴版", "吉他版", "弹唱", "深情版",
            "女声版", "男声版", "合唱", "粤语版", "歌友会", "全景音效",
            "beat", "trap", "r&b版", "翻自",
        )
    }

    /**
     * 主流优先排序：第一名 artist id > 0 的排在前面。
     * 两者都 > 0 或都不 > 0 时返回 0，保持原相对顺序（stable sort）。
     */
    private val MAINSTREAM_COMPARATOR = Comparator<NeteaseSong> { a, b ->
        val aHasId = firstArtistId(a) > 0L
        val bHasId = firstArtistId(b) > 0L
        // Boolean ordering is false < true, so swapping the arguments puts true first: a song with
        // an artist id against one without compares as negative, and the one with the id sorts
        // ahead.
        compareValues(bHasId, aHasId) // 参数倒置：有 id 的排前面
    }
}
