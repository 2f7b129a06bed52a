/*
 * Gives the rest of the app one place to read and change three local stores: playlists with their
 * songs, favorites and play history. Reads are Flows that turn each stored row back into a Song or
 * Playlist. Writes are suspend functions that call the three injected DAOs. Each playlist entry,
 * favorite and history row keeps its own SongSnapshot, so lists are rebuilt from what was saved
 * rather than from live song data.
 */
package com.velriro.db

import com.velriro.model.Playlist
import com.velriro.model.Song
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

@Singleton
class MusicRepository @Inject constructor(
    private val playlistDao: PlaylistDao,
    private val favoriteDao: FavoriteDao,
    private val historyDao: HistoryDao,
) {
    fun observeLocalPlaylists(): Flow<List<Playlist>> =
        playlistDao.observeAllWithSongs().map { list -> list.map { it.toPlaylist() } }

    fun observePlaylistSongs(playlistId: String): Flow<List<Song>> =
        playlistDao.observeSongs(playlistId).map { list -> list.map { it.snapshot.toSong() } }

    /**
     * Inserts the playlist row before adding songs so appendSongs has a playlist to touch. The
     * cover comes from the first song and falls back to an empty string when there are no songs or
     * that song has no cover. Returns the new random id.
     */
    suspend fun createPlaylist(name: String, songs: List<Song> = emptyList()): String {
        val id = UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        val cover = songs.firstOrNull()?.coverUrl.orEmpty()
        playlistDao.insertPlaylist(
            PlaylistEntity(
                playlistId = id,
                name = name,
                coverUrl = cover,
                createdAt = now,
                updatedAt = now,
            )
        )
        if (songs.isNotEmpty()) {
            appendSongs(id, songs)
        }
        return id
    }

    suspend fun appendSongs(playlistId: String, songs: List<Song>) {
        if (songs.isEmpty()) return
        // New songs are placed after the current last position; duplicates in the batch are dropped.
        var order = playlistDao.maxSortOrder(playlistId).toLong()
        val entities = songs.distinctBy { it.mediaId }.map { song ->
            order++
            PlaylistSongEntity(
                playlistId = playlistId,
                mediaId = song.mediaId,
                sortOrder = order,
                snapshot = SongSnapshot.from(song),
            )
        }
        playlistDao.insertSongs(entities)
        // Touch runs only after the insert, so an empty batch never updates the playlist.
        playlistDao.touch(playlistId)
    }

    suspend fun removeSongFromPlaylist(playlistId: String, mediaId: String) {
        playlistDao.removeSong(playlistId, mediaId)
    }

    suspend fun renamePlaylist(playlistId: String, name: String) {
        playlistDao.rename(playlistId, name)
    }

    suspend fun deletePlaylist(playlistId: String) {
        // Song rows go first, so none are left under an id whose playlist row is gone.
        playlistDao.clearSongs(playlistId)
        playlistDao.deletePlaylist(playlistId)
    }

    fun observeFavorites(): Flow<List<Song>> =
        favoriteDao.observeAll().map { entities -> entities.map { it.snapshot.toSong() } }

    fun observeFavoriteIds(): Flow<Set<String>> =
        favoriteDao.observeIds().map { it.toSet() }

    suspend fun isFavorite(mediaId: String): Boolean = favoriteDao.exists(mediaId)

    /**
     * Returns the state after the toggle: true means the song is now a favorite. The check and the
     * write are two separate DAO calls.
     */
    suspend fun toggleFavorite(song: Song): Boolean {
        val exists = favoriteDao.exists(song.mediaId)
        if (exists) {
            favoriteDao.delete(song.mediaId)
            return false
        } else {
            favoriteDao.insert(
                FavoriteEntity(
                    mediaId = song.mediaId,
                    snapshot = SongSnapshot.from(song),
                )
            )
            return true
        }
    }

    suspend fun removeFavorite(mediaId: String) {
        favoriteDao.delete(mediaId)
    }

    fun observeHistory(limit: Int = 100): Flow<List<Song>> =
        historyDao.observeRecent(limit).map { entities -> entities.map { it.snapshot.toSong() } }

    suspend fun recordPlay(song: Song) {
        val existing = historyDao.get(song.mediaId)
        // Carries the stored count forward, so a first play records 1 and a stored count of 4
        // becomes 5. The snapshot and timestamp are taken from this play.
        val plays = (existing?.playCount ?: 0) + 1
        historyDao.insert(
            HistoryEntity(
                mediaId = song.mediaId,
                lastPlayedAt = System.currentTimeMillis(),
                playCount = plays,
                snapshot = SongSnapshot.from(song),
            )
        )
    }

    suspend fun removeHistory(mediaId: String) {
        historyDao.delete(mediaId)
    }

    suspend fun clearHistory() {
        historyDao.clear()
    }
}
