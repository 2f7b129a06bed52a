/*
 * Gathers the injected music sources into one ordered list, finds a source by its type id, and
 * searches all non-Bilibili sources in parallel, joining their songs and collecting a failure
 * message for each source that failed.
 */
package com.velriro.source

import com.velriro.model.MusicSourceType
import com.velriro.source.bilibili.BilibiliMusicSource
import com.velriro.source.kugou.KugouMusicSource
import com.velriro.source.kuwo.KuwoMusicSource
import com.velriro.source.migu.MiguMusicSource
import com.velriro.source.netease.NeteaseMusicSource
import com.velriro.source.qianqian.QianqianMusicSource
import com.velriro.source.qq.QqMusicSource
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

@Singleton
class SourceRegistry @Inject constructor(
    val qq: QqMusicSource,
    val netease: NeteaseMusicSource,
    val kuwo: KuwoMusicSource,
    val bilibili: BilibiliMusicSource,
    val local: LocalMusicSource,
    val qianqian: QianqianMusicSource,
    val migu: MiguMusicSource,
    val kugou: KugouMusicSource
) {
    /**
     * The order of this list sets the order of merged search results, because awaitAll returns
     * results in the order the tasks were started.
     */
    val all: List<MusicSource> = listOf(qq, netease, kuwo, bilibili, local, qianqian, migu, kugou)

    /**
     * Returns the first source whose type id matches, or null when none does.
     */
    fun byId(id: String): MusicSource? = all.firstOrNull { it.type.id == id }

    /**
     * 并发搜索所有（除 B 站外）的音源，任一源失败不影响其余源结果；
     * 返回已合并的结果 + 各源失败信息。
     */
    suspend fun searchAll(
        keyword: String,
        page: Int = 0,
        limit: Int = 30
    ): AggregateSearchResult = coroutineScope {
        val sources = all.filter { it.type != MusicSourceType.BILIBILI }
        val results = sources.map { source ->
            async { source to runCatching { source.search(keyword, page, limit) } }
        }.awaitAll()

        // A failed source adds an empty list, so if every source fails, the merged list is empty
        // and only the errors are filled.
        val merged = results.flatMap { it.second.getOrDefault(emptyList()) }
        val errors = results.mapNotNull { (source, r) ->
            r.exceptionOrNull()?.let { "${source.displayName}: ${it.message}" }
        }
        AggregateSearchResult(merged, errors)
    }
}
