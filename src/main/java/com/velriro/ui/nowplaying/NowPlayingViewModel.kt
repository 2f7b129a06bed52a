package com.velriro.ui.nowplaying

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velriro.data.SettingsStore
import com.velriro.db.MusicRepository
import com.velriro.lyrics.LyricCache
import com.velriro.model.Lyrics
import com.velriro.model.PlayMode
import com.velriro.model.Playlist
import com.velriro.model.Song
import com.velriro.model.ThemeConfig
import com.velriro.playback.PlayerManager
import com.velriro.source.SourceRegistry
import com.velriro.ui.components.saveBitmapAsJpeg
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

/**
 * Drives the now-playing screen. Transport and display state come straight from [PlayerManager]
 * (the single source of truth); lyrics are fetched from the song's source whenever the current
 * track changes.
 */
@HiltViewModel
class NowPlayingViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val playerManager: PlayerManager,
    private val sourceRegistry: SourceRegistry,
    private val settingsStore: SettingsStore,
    private val lyricCache: LyricCache,
    private val repository: MusicRepository,
) : ViewModel() {

    val currentSong: StateFlow<Song?> = playerManager.currentSong
    val isPlaying: StateFlow<Boolean> = playerManager.isPlaying
    val currentPosition: StateFlow<Long> = playerManager.positionMs
    val duration: StateFlow<Long> = playerManager.durationMs
    val bufferedPosition: StateFlow<Long> = playerManager.bufferedPositionMs
    val shuffle: StateFlow<Boolean> = playerManager.shuffle
    val repeat: StateFlow<Boolean> = playerManager.repeat

    /** Current play order. */
    val playMode: StateFlow<PlayMode> = playerManager.playMode

    val speed: StateFlow<Float> = playerManager.speed

    /** Time in milliseconds at which the sleep timer ends. */
    val sleepTimerEndMs: StateFlow<Long> = playerManager.sleepTimerEndMs

    // ---- Favorites & playlists ----

    val favoriteIds: StateFlow<Set<String>> = repository.observeFavoriteIds().stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        emptySet(),
    )
    /**
     * Upstream stays collected for 5 s after the last subscriber leaves, so a quick re-subscribe
     * such as a configuration change doesn't restart it. The initial value shows until the first
     * emission.
     */
    val localPlaylists: StateFlow<List<Playlist>> = repository.observeLocalPlaylists().stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        emptyList(),
    )

    /** Player full-screen background image path chosen by the user, or null. */
    val playerBackgroundPath: StateFlow<String?> = settingsStore.playerBackgroundPath.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        null,
    )

    /** Theme settings used by the player screen. */
    val themeConfig: StateFlow<ThemeConfig> = settingsStore.themeConfig.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        ThemeConfig(),
    )

    /** Whether to show the lyrics translation (if present). */
    val lyricTranslation: StateFlow<Boolean> = settingsStore.lyricTranslation.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        true,
    )

    fun setLyricTranslation(on: Boolean) {
        viewModelScope.launch { settingsStore.setLyricTranslation(on) }
    }

    /**
     * Compose state written by the collector in init, so the screen recomposes when lyrics change.
     */
    var lyrics by mutableStateOf(Lyrics())

    /** Whether the screen shows the lyrics view instead of the artwork. */
    var showLyrics by mutableStateOf(false)

    init {
        viewModelScope.launch {
            // StateFlow skips equal consecutive values and conflates, so songs that change while
            // lyrics are still loading are dropped. The previous lyrics stay shown until the new
            // load finishes.
            currentSong.collect { song ->
                lyrics = song?.let { loadLyrics(it) } ?: Lyrics()
                // Records a play for each new current song; failures are ignored.
                if (song != null) {
                    runCatching { repository.recordPlay(song) }
                }
            }
        }
    }

    /** Loads lyrics for [song], preferring the cache over the song's source. */
    private suspend fun loadLyrics(song: Song): Lyrics {
        val cacheKey = LyricCache.keyOf(song)
        lyricCache.get(cacheKey)?.let { return Lyrics(it.lines, it.translation) }
        // A song whose source is no longer registered gets empty lyrics, and nothing is cached for
        // it.
        val source = sourceRegistry.byId(song.source.id) ?: return Lyrics()
        // Any exception from the source yields empty lyrics instead of stopping the collector in
        // init.
        val fetched = runCatching { source.getLyrics(song) }.getOrDefault(Lyrics())
        // Only non-empty results are cached, so an empty or failed fetch is retried the next time
        // the song plays.
        if (fetched.lines.isNotEmpty() || fetched.translation.isNotEmpty()) lyricCache.put(cacheKey, fetched)
        return fetched
    }

    fun toggle() = playerManager.togglePlayPause()
    fun next() = playerManager.next()
    fun previous() = playerManager.previous()
    fun seek(ms: Long) = playerManager.seekTo(ms)

    /** Switches to the next play mode. */
    fun cyclePlayMode() = playerManager.cyclePlayMode()

    /** Imports [uri] as the full-screen player background and persists it. */
    fun importPlayerBackground(uri: android.net.Uri) {
        viewModelScope.launch {
            // The fixed file name means each import overwrites the previous background file.
            val path = settingsStore.copyToInternalFile(uri, "player_background.jpg")
            settingsStore.setPlayerBackground(path)
        }
    }

    /** Saves an already-cropped [bitmap] as the background (off the main thread, recycles it). */
    fun saveCroppedPlayerBackground(bitmap: Bitmap) {
        // JPEG encoding and the file write run on the IO dispatcher to keep them off the main
        // thread.
        viewModelScope.launch(Dispatchers.IO) {
            val path = saveBitmapAsJpeg(context, bitmap, "player_background.jpg")
            // The bitmap is recycled whether or not saving succeeded, so callers must not touch it
            // after this call. On a null path the previous background setting is left unchanged.
            bitmap.recycle()
            if (path != null) settingsStore.setPlayerBackground(path)
        }
    }

    /** Removes the custom background. */
    fun clearPlayerBackground() {
        viewModelScope.launch { settingsStore.setPlayerBackground(null) }
    }

    fun setSpeed(value: Float) = playerManager.setSpeed(value)
    fun setSleepTimer(minutes: Int) = playerManager.setSleepTimer(minutes)
    fun cancelSleepTimer() = playerManager.cancelSleepTimer()

    // ---- Favorite & playlist actions ----

    fun toggleFavorite(song: Song) {
        viewModelScope.launch { repository.toggleFavorite(song) }
    }

    /** Adds [song] to the existing playlist [playlistId]. */
    fun addToPlaylist(playlistId: String, song: Song) {
        viewModelScope.launch { repository.appendSongs(playlistId, listOf(song)) }
    }

    /** Creates a new playlist named [name] seeded with [song]. */
    fun createPlaylistWith(name: String, song: Song) {
        // Surrounding whitespace is trimmed from the name before it is stored.
        viewModelScope.launch { repository.createPlaylist(name.trim(), listOf(song)) }
    }
}
