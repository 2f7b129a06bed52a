/*
 * Caches lyrics per key in a 64-entry in-memory LRU backed by one text file per key under the app
 * cache's "lyrics" directory. Reads try memory, then decode the file and put the result into
 * memory. Writes and removals update memory before disk, and disk errors are ignored.
 */
package com.velriro.lyrics

import android.content.Context
import android.util.LruCache
import com.velriro.model.LyricLine
import com.velriro.model.Lyrics
import com.velriro.model.Song
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton

/** 歌词缓存：内存（LRU）+ 磁盘（Lyrics 编码为简单文本）。键为「歌词源 id + 歌曲 id」。 */
@Singleton
class LyricCache @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    private val memory = object : LruCache<String, Lyrics>(MAX_MEMORY_ENTRIES) {}
    private val dir: File
        get() = File(context.cacheDir, "lyrics").apply { if (!exists()) mkdirs() }

    fun get(key: String): Lyrics? {
        memory.get(key)?.let { return it }
        val file = fileOf(key)
        if (!file.exists()) return null
        // A file that cannot be read or decoded yields null and is left on disk.
        return runCatching { decode(file.readText()) }.getOrNull()?.also { memory.put(key, it) }
    }

    fun put(key: String, lyrics: Lyrics) {
        memory.put(key, lyrics)
        runCatching { fileOf(key).apply { parentFile?.mkdirs() }.writeText(encode(lyrics)) }
    }

    /** 清除指定歌曲的歌词缓存。 */
    fun clearKey(key: String) {
        memory.remove(key)
        runCatching { fileOf(key).delete() }
    }

    /**
     * Any character other than a letter, digit, dot, underscore or hyphen becomes an underscore,
     * so "src:42" maps to "src_42.lrc".
     */
    private fun fileOf(key: String): File =
        File(dir, key.replace(Regex("[^A-Za-z0-9._-]"), "_") + ".lrc")

    /** 编码：`L\t时间\t文本`（原文）与 `T\t时间\t文本`（译文）逐行存储。 */
    private fun encode(lyrics: Lyrics): String = buildString {
        append("#VELRIRO-LYRIC v1\n")
        // Newlines inside a line's text become a literal backslash-n so each entry stays on one
        // row, and decode reverses this.
        lyrics.lines.forEach { append("L\t${it.timeMs}\t${it.text.replace("\n", "\\n")}\n") }
        lyrics.translation.forEach { append("T\t${it.timeMs}\t${it.text.replace("\n", "\\n")}\n") }
    }

    private fun decode(text: String): Lyrics {
        val primary = mutableListOf<LyricLine>()
        val translation = mutableListOf<LyricLine>()
        // drop(1) skips the header without checking it. Rows with fewer than three fields, a
        // non-numeric time or an unknown kind are skipped.
        text.lines().drop(1).forEach { row ->
            val parts = row.split("\t", limit = 3)
            if (parts.size == 3) {
                val ts = parts[1].toLongOrNull() ?: return@forEach
                val value = parts[2].replace("\\n", "\n")
                when (parts[0]) {
                    "L" -> primary += LyricLine(ts, value)
                    "T" -> translation += LyricLine(ts, value)
                }
            }
        }
        return Lyrics(lines = primary, translation = translation)
    }

    companion object {
        private const val MAX_MEMORY_ENTRIES = 64
        /**
         * Uses the song's "srcId" extra when present, otherwise its id.
         */
        fun keyOf(song: Song): String = "${song.source.id}:${song.extra["srcId"] ?: song.id}"
    }
}
