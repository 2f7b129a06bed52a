/*
 * Click handler that only marks a playlist as pending deletion.
 */
package com.velriro.ui.library

import androidx.compose.runtime.MutableState
import com.velriro.model.Playlist

internal class RequestDeletePlaylist(
    private val playlist: Playlist,
    private val pendingDelete: MutableState<Playlist?>,
) : () -> Unit {
    override fun invoke() {
        // Replaces any playlist already pending.
        pendingDelete.value = playlist
    }
}
