package com.velriro.source.autoswitch

import com.velriro.model.MusicSourceType
import com.velriro.model.Song
import com.velriro.source.SourceRegistry
import com.velriro.source.match.SongMatcher
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 自动跨源换源：原音源拿不到或放不了直链时，在其它音源里找同一首歌并给出可播放的直链。
 *
 * The switched song keeps the original [Song.id] and records where it now plays from: extra["srcId"] is its
 * id on the new source (read by every source and by LyricCache) and extra["originSource"] the source it came
 * from (comments are opened there).
 */
@Singleton
class AutoSwitchSource @Inject constructor(
    private val registry: SourceRegistry,
    @Named("plain") private val client: OkHttpClient,
) {
    /** A song found on another source, with a URL that answered. */
    data class Switched(val song: Song, val url: String)

    /** URLs that failed, per [badKeyOf] key. */
    private val badUrls = ConcurrentHashMap<String, MutableSet<String>>()

    /** True when [url] answers with audio bytes (a one-byte range request). */
    suspend fun verifyUrl(url: String): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            client.newCall(Request.Builder().url(url).header("Range", "bytes=0-0").build()).execute()
                .use { it.isSuccessful }
        }.getOrDefault(false)
    }

    /** Remembers a URL that failed for the song of [key]. Called from player callbacks: never suspends or throws. */
    fun recordBadUrl(key: String, url: String) {
        runCatching { badUrls.getOrPut(key) { ConcurrentHashMap.newKeySet() }.add(url) }
    }

    /**
     * The same song on another source (sources in [exclude] and the local library are skipped), the best
     * match first, whose URL is not recorded bad and answers; null when no source has it.
     */
    suspend fun trySwitch(song: Song, exclude: Set<String>): Switched? = coroutineScope {
        val playingId = song.extra["srcId"] ?: song.id
        val sources = registry.all.filter { it.type.id !in exclude && it.type != MusicSourceType.LOCAL }
        val found = sources.map { source ->
            async { runCatching { source.search("${song.title} ${song.artist}") }.getOrDefault(emptyList()) }
        }.awaitAll()
        found.flatten()
            .filter { SongMatcher.isSameSong(song, it) && !(it.source == song.source && it.id == playingId) }
            .sortedByDescending { SongMatcher.matchScore(song, it) }
            .firstNotNullOfOrNull { candidate ->
                val url = runCatching { registry.byId(candidate.source.id)?.getSongUrl(candidate) }.getOrNull()
                val bad = badUrls[badKeyOf(candidate.source.id, candidate.id)].orEmpty()
                if (url.isNullOrBlank() || url in bad || !verifyUrl(url)) return@firstNotNullOfOrNull null
                val switched = candidate.copy(
                    id = song.id,
                    extra = candidate.extra + mapOf(
                        "srcId" to candidate.id,
                        "originSource" to (song.extra["originSource"] ?: song.source.id),
                    ),
                )
                Switched(switched, url)
            }
    }

    companion object {
        /** The key bad URLs are recorded under: the source and the song's id there. */
        fun badKeyOf(sourceId: String, id: String): String = "$sourceId:$id"
    }
}
