package com.velriro.source.netease

import com.google.gson.JsonObject
import com.velriro.data.AccountStore
import com.velriro.model.MusicSourceType
import javax.inject.Inject
import javax.inject.Singleton

/** The discover page's data: toplists, categories, the playlist square, full playlists with paging, subscriptions. */
@Singleton
class NeteaseDiscover @Inject constructor(
    private val direct: NeteaseDirect,
    private val accountStore: AccountStore,
) {
    /** One page of the square; [more] when another page follows. */
    data class SquarePage(
        val playlists: List<NeteasePlaylistCard> = emptyList(),
        val more: Boolean = false,
    )

    /** All toplists; a group other than the first three named ones shows as "其他". */
    suspend fun toplists(cookie: String?): List<NeteaseToplist> =
        direct.weapi("/api/toplist/detail/v2", emptyMap(), cookie).json.objects("data").flatMap { g ->
            val group = g.text("name").takeIf { it in NAMED_GROUPS } ?: "其他"
            g.objects("list").map { t ->
                NeteaseToplist(
                    id = t.num("id"), name = t.text("name"),
                    coverUrl = t.text("coverUrl").ifBlank { t.text("coverImgUrl") },
                    updateFrequency = t.text("updateFrequency"), description = t.text("description"),
                    trackCount = t.num("trackCount").toInt(), playCount = t.num("playCount"), group = group,
                )
            }
        }

    suspend fun categories(): List<NeteaseCategory> =
        direct.weapi("/api/playlist/catalogue", emptyMap(), null).json.objects("sub")
            .map { NeteaseCategory(name = it.text("name"), hot = it.flag("hot")) }

    /** The square's playlists of [category]; blank (the screen's first call) means all. */
    suspend fun squarePlaylists(category: String, limit: Int, offset: Int, cookie: String?): SquarePage {
        val json = direct.eapi("/api/playlist/list", mapOf(
            "cat" to category.ifBlank { "全部" }, "order" to "hot", "limit" to limit, "offset" to offset, "total" to true,
        ), cookie).json
        val cards = json.objects("playlists").map { p ->
            NeteasePlaylistCard(
                id = p.num("id"), name = p.text("name"), coverUrl = p.text("coverImgUrl"),
                trackCount = p.num("trackCount").toInt(), playCount = p.num("playCount"),
                creatorName = p.sub("creator")?.text("nickname").orEmpty(),
                tags = p.items("tags").map { it.asString }, highQuality = p.flag("highQuality"),
            )
        }
        return SquarePage(cards, json.flag("more"))
    }

    /** The full playlist; its songs are the first page (at most [FIRST_PAGE]). */
    suspend fun playlistFull(id: String, cookie: String?): NeteasePlaylistFull? {
        val p = detail(id, FIRST_PAGE, cookie) ?: return null
        val creator = p.sub("creator")
        return NeteasePlaylistFull(
            id = p.num("id"), name = p.text("name"), coverUrl = p.text("coverImgUrl"),
            description = p.text("description"), tags = p.items("tags").map { it.asString },
            creatorName = creator?.text("nickname").orEmpty(), creatorAvatar = creator?.text("avatarUrl").orEmpty(),
            trackCount = p.num("trackCount").toInt(), playCount = p.num("playCount"),
            subscribedCount = p.num("subscribedCount"), subscribed = p.flag("subscribed"),
            createTime = p.num("createTime"), updateTime = p.num("updateTime"),
            songs = direct.songsOf(p.get("tracks")),
        )
    }

    /** The songs from [offset] on, by the playlist's track ids. */
    suspend fun morePlaylistSongs(id: String, offset: Int, cookie: String?): List<NeteaseSong> {
        val ids = detail(id, 0, cookie)?.objects("trackIds")?.map { it.num("id") }.orEmpty()
        return direct.songDetails(ids.drop(offset).take(MORE_PAGE), cookie)
    }

    /** Subscribes or unsubscribes with the signed-in account's cookie (the caller passes none); false when signed out. */
    suspend fun setSubscribed(id: String, subscribed: Boolean): Boolean {
        accountStore.awaitLoaded()
        val cookie = accountStore.accounts.value[MusicSourceType.NETEASE]?.cookie
        if (cookie.isNullOrBlank()) return false
        val path = if (subscribed) "/api/playlist/subscribe" else "/api/playlist/unsubscribe"
        return direct.eapi(path, mapOf("id" to id), cookie).code == 200
    }

    /** The playlist object of the detail answer, with at most [tracks] songs in it. */
    private suspend fun detail(id: String, tracks: Int, cookie: String?): JsonObject? =
        direct.eapi("/api/v6/playlist/detail", mapOf("id" to id, "n" to tracks, "s" to 8), cookie).json.sub("playlist")

    private companion object {
        val NAMED_GROUPS = setOf("官方榜", "特色榜", "全球榜")
        const val FIRST_PAGE = 1000
        const val MORE_PAGE = 500
    }
}
