/*
 * Click handler passing a local playlist's id and name to an open-playlist callback.
 */
package com.velriro.ui.library

import com.velriro.model.MusicSourceType
import com.velriro.model.Playlist

internal class OpenPlaylistClick(
    private val onOpenPlaylist: (String, String, String) -> Unit,
    private val playlist: Playlist,
) : () -> Unit {
    override fun invoke() {
        // The source id is fixed to the local source.
        onOpenPlaylist(MusicSourceType.LOCAL.id, playlist.id, playlist.name)
    }
}
