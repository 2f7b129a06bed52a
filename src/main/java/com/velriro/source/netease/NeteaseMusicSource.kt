package com.velriro.source.netease

import com.velriro.model.MusicSourceType
import com.velriro.model.Song

/**
 * Extras keys; values are decimal ids, omitted when the id is not positive.
 */
const val EXTRA_ARTIST_ID = "arId"
const val EXTRA_ALBUM_ID = "alId"

/**
 * 网易云歌曲 -> 通用 [Song] 的映射。
 *
 * 网易云的 artistId / albumId 写进 [Song.extra]（仅在大于 0 时写入）。
 */
fun neteaseSongToSong(song: NeteaseSong): Song {
    // Either field may hold the artists; without both, artist becomes "未知歌手".
    val artists = song.artists ?: song.ar
    val al = song.album ?: song.al
    // A non-positive duration falls back to dt, so a song carrying only dt still gets a length.
    val duration = if (song.duration > 0L) song.duration else song.dt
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
