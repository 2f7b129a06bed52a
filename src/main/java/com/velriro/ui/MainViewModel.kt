/*
 * Gathers app-wide state for the UI: theme and background settings held in StateFlows, the source
 * and account lists, the player's current song, play state, position and duration, and a seed
 * colour that the UI derives from cover art. Playback commands go straight to the player manager,
 * which is initialised once when the view model is created.
 */
package com.velriro.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velriro.data.AccountStore
import com.velriro.data.SettingsStore
import com.velriro.model.Song
import com.velriro.model.ThemeConfig
import com.velriro.playback.PlayerManager
import com.velriro.source.SourceRegistry
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn

@HiltViewModel
class MainViewModel @Inject constructor(
    private val settingsStore: SettingsStore,
    sourceRegistry: SourceRegistry,
    accountStore: AccountStore,
    private val playerManager: PlayerManager,
) : ViewModel() {

    /**
     * Eager sharing starts collecting at creation, so the value is current before any screen
     * subscribes; ThemeConfig() and null are shown until the store emits.
     */
    val themeConfig = settingsStore.themeConfig.stateIn(viewModelScope, SharingStarted.Eagerly, ThemeConfig())
    val backgroundImagePath = settingsStore.backgroundImagePath.stateIn(viewModelScope, SharingStarted.Eagerly, null)
    val sources = sourceRegistry.all
    val accounts = accountStore.accounts

    // Player
    val currentSong = playerManager.currentSong
    val isPlaying = playerManager.isPlaying
    val positionMs = playerManager.positionMs
    val durationMs = playerManager.durationMs

    /**
     * Starts at 0 until updateCoverSeed is called, and is held only in this view model's memory.
     */
    private val _coverSeedColor = MutableStateFlow(0L)
    val coverSeedColor = _coverSeedColor.asStateFlow()

    fun updateCoverSeed(color: Long) {
        _coverSeedColor.value = color
    }

    init {
        playerManager.init()
    }

    fun togglePlayPause() = playerManager.togglePlayPause()
    /**
     * With no context given, play passes an empty list to the player manager.
     */
    fun play(song: Song, context: List<Song> = emptyList()) = playerManager.play(song, context)
    fun playQueue(songs: List<Song>, index: Int) = playerManager.playQueue(songs, index)
}
